/*
 * Per-relay-object record holding a hold flag and a first-in, first-out queue of exchanged
 * objects; every queue operation locks the vector itself.
 */
package tonga.util.tsync;

import java.util.Vector;

class HangingThreadInfo {
	Boolean syncVar = new Boolean(true);
	boolean holdFlag = false;
	Vector exchangeObjects = new Vector(3);
 
	public void setObject(Object obj) {
		synchronized (exchangeObjects) {
			exchangeObjects.add(obj);
		};
	};

	public Object getObject() {
		synchronized (exchangeObjects) {
			if (exchangeObjects.size() > 0) {
				// Takes from the front, so objects come out in the order setObject appended them;
				// an empty queue gives null.
				return exchangeObjects.remove(0);
			};
		};

		return null;
	};
 
	public void removeObject(Object obj) {
		synchronized (exchangeObjects) {
			exchangeObjects.remove(obj);
		};
	};
};
