/*
 * Expression test that is true only when the receiver is an open project. Non-project receivers
 * yield false, and the property, arguments and expected value are ignored.
 */
package com.sencha.eclipse.property

import groovy.transform.CompileStatic
import org.eclipse.core.expressions.PropertyTester
import org.eclipse.core.resources.IProject

@CompileStatic
class OpenProjectPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (receiver instanceof IProject){
			return receiver.isOpen()
		}
		return false
	}

}
