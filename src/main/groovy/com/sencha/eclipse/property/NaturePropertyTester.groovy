/*
 * Checks whether the receiver has the Sencha nature: a project directly, any other resource
 * through its containing project. Any other receiver yields false. The property, arguments and
 * expected value are ignored.
 */
package com.sencha.eclipse.property

import com.sencha.eclipse.nature.SenchaNature
import org.eclipse.core.expressions.PropertyTester
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource

class NaturePropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		if (receiver instanceof IProject) {
			return SenchaNature.hasNature(receiver)
		} else if (receiver instanceof IResource) {
			return SenchaNature.hasNature(receiver.getProject())
		}
		return false
	}

}
