/*
 * An overlay that stays at 1x1 while hidden and grows to the stored sw by sh size when shown. Its
 * close button shrinks it back and tells the activity the page closed.
 */
package com.garvevio.etchasketch;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

class MyWebLayout extends RelativeLayout
{
	private int sw, sh;
	private Button button;
	
	public MyWebLayout(Context context, int sw, int sh)
	{
		super(context);
		
		button = new Button(context);
		button.setText(R.string.webclosebutton);
		addView(button);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeWebPage();
			}
		});
		
		this.setLayoutParams(new RelativeLayout.LayoutParams(1,1));
		this.sw = sw; 
		this.sh = sh; 
	}
	
	public void showWebPage(String url, int percent_width, int percent_height)
	{
        this.setLayoutParams(new RelativeLayout.LayoutParams(sw, sh));
        // Raises the button above the other children and gives it focus, so it stays visible and
        // can be pressed.
        button.bringToFront();
        button.requestFocus();
	}
	
	public void closeWebPage()
	{
		this.setLayoutParams(new RelativeLayout.LayoutParams(1,1));
		
		//
		// inform the activity that the webpage has closed
		//
		// WebClosed is reported only after the layout has shrunk back to 1x1.
		MyAndroidAppActivity.WebClosed();
	}
}
