/*
 * Click handler that only dismisses the prompt dialog it is attached to; the stored pad is never
 * read.
 */
package coco.mobile;

import android.content.DialogInterface;

class DismissPromptListener
	implements DialogInterface.OnClickListener
{
	final LaunchPad pad;
	
	DismissPromptListener(LaunchPad pad)
	{
		this.pad = pad;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
