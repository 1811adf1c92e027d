/*
 * A Serializable type with no fields or methods; only its type carries meaning.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class Barcodes implements Serializable {
}
