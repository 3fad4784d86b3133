/*
 * Completion callback where neither Success nor Error carries any data.
 */
package net.velridor.ranso.interfaces;

public interface ITask {
	public void Success();
	public void Error();
}
