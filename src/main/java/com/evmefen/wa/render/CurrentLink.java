/*
 * Declares one method that returns the current WebLink.
 */
package com.evmefen.wa.render;

interface CurrentLink {
	WebLink getCurrentLink();
}
