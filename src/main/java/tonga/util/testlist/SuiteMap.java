/*
 * Parses one map-file line of the form component=offset/suite and registers the result with
 * TestList under its suite name, after checking that the offset names an existing directory below
 * the given path.
 */
package tonga.util.testlist;

import java.io.File;

public class SuiteMap {
  String component = null;

  String offset = null;

  String suite = null;

  SuiteMap(String component, String offset, String suite) {
    this.component = component;
    this.offset = offset;
    this.suite = suite;
  }

  public String getOffset() {
    return offset;
  }

  public String getComponent() {
    return component;
  }

  static void parse(String path, String line) throws ParsingFailedException {
    if (line == null)
      throw new ParsingFailedException("Parsing failed. Map file line is null");
    // Character code 61 is '=' and 47 below is '/'; the component ends at the first '=' and the
    // suite starts after the last '/'. For line "awt=tests/awt/s1" this gives component "awt",
    // offset "tests/awt" and suite "s1".
    int index = line.indexOf(61);
    if (index == -1) {
      throw new ParsingFailedException(new StringBuffer().append("Parsing failed for line: ").append(line).append(". Could not find '=' character.").toString());
    }
    String compName = line.substring(0, index);
    int index1 = line.lastIndexOf(47);
    if (index1 == -1) {
      throw new ParsingFailedException(new StringBuffer().append("Parsing failed for line: ").append(line).append(". Could not find '/' character.").toString());
    }

    String suite = line.substring(index1 + 1);
    String offset = line.substring(index + 1, index1);

    File fl = new File(new StringBuffer().append(path).append("/").append(offset).toString());
    if ((!fl.exists()) || (!fl.isDirectory())) {
      throw new ParsingFailedException(new StringBuffer().append("Parsing failed for line: ").append(line).append(". Path ").append(fl).append(" does not exists or is not a directory.").toString());
    }

    SuiteMap sm = new SuiteMap(compName, offset, suite);
    sm.registry();
  }

  void registry() {
    TestList.setSuiteMap(suite, this);
  }
}
