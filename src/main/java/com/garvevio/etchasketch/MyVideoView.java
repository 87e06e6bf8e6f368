package com.garvevio.etchasketch;

import android.content.Context;
import android.widget.VideoView;

//
// the view the renderer plays movies in, laid over the game while a movie plays
//
class MyVideoView extends VideoView {

	public MyVideoView(Context context) {
		super(context);
	}
}
