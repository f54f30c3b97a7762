/*
 * Empty final package-private class with no members declared.
 */
package net.belrerix.pki;

final class QueuedItem {

}
