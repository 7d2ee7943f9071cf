/*
 * Turns broadcast intents into Messages for a Handler supplied by the creator. Each of the four
 * recognised action strings becomes a Message whose arg1 carries a code, and any other action is
 * ignored.
 */
package com.dradeto.bhappy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dradeto.bhappy.util.Common;
import com.gmixon.phonetools.Log;

public class UpdateUiBroadcastReceiver extends BroadcastReceiver{
	
	Messenger messenger;
	
	public UpdateUiBroadcastReceiver(Handler handler){
		
		// Wrapping the Handler in a Messenger delivers each message on the Handler's own thread
		// instead of the receiver's.
		messenger=new Messenger(handler);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
		Log.d("Action -> "+intent.getAction());
		if(intent.getAction().equals("pp")){
			
			// The "pp" action carries the literal code 1, while the other three actions take their
			// codes from Common.
			Message message= new Message();
			message.arg1=1;
			messenger.send(message);
			
		}else if(intent.getAction().equals("FIRST_FREE_HAPPYPACK")){
			Message message= new Message();
			message.arg1=Common.FIRST_FREE_HAPPYPACK;
			messenger.send(message);
			
		}else if(intent.getAction().equals("SECOUND_FREE_HAPPYPACK")){
			Message message= new Message();
			message.arg1=Common.SECOUND_FREE_HAPPYPACK;
			messenger.send(message);
			
		}else if(intent.getAction().equals("THIRD_FREE_HAPPYPACK")){
			Message message= new Message();
			message.arg1=Common.THIRD_FREE_HAPPYPACK;
			messenger.send(message);
			
		}
		
		}catch(RemoteException re){
			re.toString();
		}
	}
	
	

}
