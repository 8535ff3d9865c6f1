/*
 * Declares an empty class with no fields or methods.
 */
package obvoLia.BroadcastControl.DSMCC;

public class DSI {

}
