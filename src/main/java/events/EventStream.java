/*
 * Declares an empty handler interface nested in an event stream class.
 */
package events;

public class EventStream { public interface Handler {} }
