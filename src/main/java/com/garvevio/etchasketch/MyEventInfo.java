package com.garvevio.etchasketch;

//
// helper class holding a single input event
//
class MyEventInfo {
	public int event;
	public int finger;
	public int x;
	public int y;

	/**
	 * The constructor takes x and y before finger, unlike the field order.
	 */
	public MyEventInfo(int _event, int _x, int _y, int _finger) {
		event = _event;
		finger = _finger;
		x = _x;
		y = _y;
	}
}
