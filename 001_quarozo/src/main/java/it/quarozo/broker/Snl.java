/*
 * Holds one int result, set to -1 until something assigns it.
 */
package it.quarozo.broker;

class Snl {
	int result = -1;
}
