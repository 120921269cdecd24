package org.zalrelin.midp.bowling;

/**
 * Empty marker type used in a package-private constructor signature.
 */
class AccessMarker
{
}
