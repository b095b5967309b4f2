/*
 * Empty checked exception subclass that adds no fields, constructors or behaviour to Exception.
 */
package com.sencha.eclipse.exception

class CannotDetermineNamespaceException extends Exception {
	
}
