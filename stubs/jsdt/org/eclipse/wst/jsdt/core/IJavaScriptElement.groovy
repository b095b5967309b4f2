/*
 * Stand-in for the JavaScript Development Tools (JSDT) API, which no registry serves: an element
 * of a JavaScript model, reduced to the resource the completion code asks for.
 */
package org.eclipse.wst.jsdt.core

import org.eclipse.core.resources.IResource

interface IJavaScriptElement {
    IResource getResource()
}
