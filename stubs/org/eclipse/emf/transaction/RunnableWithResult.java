/*
 * Stand-in for EMF Transaction's RunnableWithResult: a runnable that keeps what it computed.
 */
package org.eclipse.emf.transaction;

public interface RunnableWithResult<T> extends Runnable {

  T getResult();
}
