/*
 * Holds a hyperlink before and after conversion, its object and modification time.
 */
package com.evmefen.xsmilelocal;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.URI;

public class Hyperlink {

    URI inputHyperlink;

    URI outputHyperlink;

    EomDbObject obj;

    long modified;
}
