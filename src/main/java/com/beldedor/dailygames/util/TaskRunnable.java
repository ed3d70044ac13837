/*
 * Abstract Runnable that adds no members; subclasses supply run().
 */
package com.beldedor.dailygames.util;

public abstract class TaskRunnable implements Runnable {

}
