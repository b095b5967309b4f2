/*
 * Expression test that is true exactly when the current license is valid. The receiver, property,
 * arguments and expected value are ignored.
 */
package com.sencha.eclipse.property

import com.sencha.eclipse.util.LicenseService
import org.eclipse.core.expressions.PropertyTester

class LicensePropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		return LicenseService.instance.isValid()
	}

}
