/*
 * Contract for permission checks: one taking no argument, one taking a routing key.
 */
package org.pritetix.core.secure.handler;

public interface IPermissionHandler {

    public boolean permissionAll();

    public boolean hasPermission(String routingKey);

}
