/*
 * Empty final type that serves as the element type of EventQueue.
 */
package net.belrerix.pki;

final class Event {

}
