/*
 * Subclasses MainActivity with an empty body, so it inherits all behavior unchanged.
 */
package jr.ttr.free;

import app.tilt.MainActivity;

public class main extends MainActivity { }
