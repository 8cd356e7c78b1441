/*
 * Stand-in for the VLC engine's LibVlcException (the native engine is not to be had here): raised
 * when LibVLC cannot be started.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;
}
