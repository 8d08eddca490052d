/*
 * Empty abstract class. It declares no members and carries no behavior.
 */
package com.seldevan.peakhour.ui.map;

public abstract class RouteClient$$ExternalSyntheticApiModelOutline0 {
}
