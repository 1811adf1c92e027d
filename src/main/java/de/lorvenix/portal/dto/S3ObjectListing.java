/*
 * A serializable type with no fields or methods of its own.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

public class S3ObjectListing implements Serializable {
}
