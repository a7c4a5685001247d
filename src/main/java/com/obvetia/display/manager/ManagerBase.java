/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.obvetia.display.manager;

public abstract class ManagerBase {
}
