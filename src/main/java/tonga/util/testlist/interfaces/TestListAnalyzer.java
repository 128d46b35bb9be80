/*
 * Contract for marking tests and for checking one language component against a local environment,
 * where a check may throw.
 */
package tonga.util.testlist.interfaces;

import tonga.util.env.EnvTable;
import tonga.util.parser.lcomponent.LangComponent;

public interface TestListAnalyzer {
        void markTests();

	void checkComponent(LangComponent test_pack_item_item, EnvTable local_env) throws Exception;
}
