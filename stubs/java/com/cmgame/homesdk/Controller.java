// Stand-in for the channel 2 billing SDK (a service that is not rebuilt), used to let the project's code run.
package com.cmgame.homesdk;

/**
 * A controller handle.
 */
public class Controller {
}
