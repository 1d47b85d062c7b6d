/*
 * Bridges the VK SDK to Unity. Static methods called from the game start login, logout,
 * friend-list queries, invitations, wall posts and photo sharing, then report results through
 * Unity3DCallback with channel 2. Network calls go through VKRequest.executeWithListener, so
 * results arrive later in onComplete or onError rather than as return values. Login state comes
 * from VKAccessToken.currentToken(), which Login, SharePicture and the token getters read. Errors
 * from requests are shown in an alert on UnityPlayer.currentActivity.
 */
package cn.branefen.unity3d;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKGameSdk {
	private static final String TAG = "VK_Tag";
	private static String Path_Picture = "";
	
	public static final int TARGET_GROUP  = 60479154;

	/**
	 * Permissions requested from VK when Login has to open the login screen.
	 */
	private static final String[] sMyScope = new String[] {
		"friends",
		"wall",
		"photos",
		"messages",
		"docs"
	};
	private static final String Applink = "https://link.example/m/exampleLink";
	// 初始化sdk
	public static void Init(){
		 Log.d(TAG, "VKGameSdk->init is called");
		 // Reports success at once without calling VKSdk, so this init result says nothing about
		 // VK state.
		 Unity3DCallback.doInitResultCallback(2,
				 0, "success");
	}

	// sdk注销
	public static void Logout() {
		Log.d(TAG, "VKGameSdk->logout is calling"  + UnityPlayer.currentActivity);
		VKSdk.logout();
		// The logout callback is sent right after VKSdk.logout returns, always with code 0.
		Unity3DCallback.doLogOut(2);
		Log.d(TAG, "VKGameSdk->logout is called");
	}

	// sdk登入
	public static void Login() {
		Log.d(TAG, "VKGameSdk->login is calling");
		VKAccessToken token = VKAccessToken.currentToken();
		// A cached token is reused only if its string is non-null and it has not expired. In that
		// case Unity receives the token at once with code 0.
		if (token!=null&&token.accessToken!=null&& !token.isExpired()) {
			Unity3DCallback.doLoginResultCallback(2,
					0, token.accessToken);
		} else {
			// Otherwise the VK login screen is opened, and this method sends no login callback in
			// this branch.
			VKSdk.login(UnityPlayer.currentActivity, sMyScope);
		}
	}

	//向好友发送邀请或请求
	public static void Invite(int id ,String  type)
	{
		Log.d(TAG, "ID"+id+"  type"+type);
		// Calls apps.sendRequest with the target user id and type. The response is only logged,
		// and Unity gets no callback on success or on error.
		VKRequest request=  new VKRequest("apps.sendRequest", VKParameters.from("user_id",id,"type",type));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				try{
					Log.d(TAG, response.json.getJSONObject("response").toString());
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
	        @Override
	        public void onError(VKError error) {
	            showError(error.apiError != null ? error.apiError : error);
	        }					
		});
		 
	
	}
	
	public static void GetRequestList(){ 
		// extended=1 asks VK for user objects instead of bare ids, which VKApiUser parses below.
		VKRequest  request = new VKRequest("apps.getFriendsList",VKParameters.from("extended",1,"type","request"));
		request.executeWithListener(new VKRequest.VKRequestListener(){
			@Override  
		    public void onComplete(VKResponse response) {  
				try{
					JSONArray jsonArray =  response.json.getJSONObject("response").getJSONArray("items");
					int length =  jsonArray.length();
					VKApiUser[] items = new VKApiUser[length];
					CharSequence[] names = new CharSequence[length];
					JSONObject jobj=new JSONObject();
					// Flattens the list into numbered keys. Two users give {count:2, id0, name0,
					// type0, id1, name1, type1}, and Unity reads entries 0 to count-1.
					jobj.put("count", length);
			        for (int i = 0; i < length; i++) {
			            VKApiUser item = new VKApiUser(jsonArray.getJSONObject(i));
			            items[i] = item;
			            names[i] = item.first_name + " " + item.last_name;
			            jobj.put("id"+i, item.id);
			            jobj.put("name"+i, item.first_name + " " + item.last_name);
			            jobj.put("type"+i, "request");
			        }
			        Log.d(TAG,jobj.toString());
			        Unity3DCallback.doRequestList(2, jobj);
				}catch (Exception e)
				{
					e.printStackTrace();
					// A parse failure reports code 1 with the exception text, under the same
					// callback type that a success uses.
					Unity3DCallback.callback(2, Unity3DCallback.CALLBACKTYPE_RequestList, 1, e.toString());
				}
			
		    }  

			@Override
			public void onError(VKError error) {
				Unity3DCallback.callback(2, Unity3DCallback.CALLBACKTYPE_RequestList, 1, error.toString());
			}
		});         		
	}

	public static void GetInviteList(){ 
		ArrayList<Object> listItems = new ArrayList<Object>();
		// Same flow as GetRequestList, differing only in type=invite and in the callback type sent
		// to Unity.
		VKRequest  request = new VKRequest("apps.getFriendsList",VKParameters.from("extended",1,"type","invite"));
		request.executeWithListener(new VKRequest.VKRequestListener(){
			@Override  
		      public void onComplete(VKResponse response) {    
				try{
					JSONArray jsonArray =  response.json.getJSONObject(
							"response").getJSONArray("items");
					int length =  jsonArray.length();
					VKApiUser[] items = new VKApiUser[length];
					CharSequence[] names = new CharSequence[length];
					JSONObject jobj=new JSONObject();
					jobj.put("count", length);
			        for (int i = 0; i < length; i++) {
			            VKApiUser item = new VKApiUser(jsonArray.getJSONObject(i));
			            items[i] = item;
			            names[i] = item.first_name + " " + item.last_name;
			            jobj.put("id"+i, item.id);
			            jobj.put("name"+i, item.first_name + " " + item.last_name);
			            jobj.put("type"+i, "invite");
			        }
			        Log.d(TAG,jobj.toString());
			        Unity3DCallback.doInviteList(2, jobj);
				}catch (Exception e)
				{
					e.printStackTrace();
					Unity3DCallback.callback(2, Unity3DCallback.CALLBACKTYPE_InviteList, 1, e.toString());
				}
		      }  

			@Override
			public void onError(VKError error) {
				Unity3DCallback.callback(2, Unity3DCallback.CALLBACKTYPE_InviteList, 1, error.toString());
			}
		});
	}

	public static void ShareApp(String linkurl,String title,String dec)
	{		
		// Joins title and description with no separator, then appends the link. Title "A", dec "B"
		// and link "x" give "ABUrl:x".
		String message=title+dec+"Url:"+linkurl;
		 VKRequest post = VKApi.wall().post(VKParameters.from("message", message));
		 post.setModelClass(VKWallPostResult.class);
		 post.executeWithListener(new VKRequest.VKRequestListener() {
		     @Override
		     public void onComplete(VKResponse response) {
		    	// Success reports ID 0, since a link post has no picture ID from the caller.
		    	Unity3DCallback.doSharePicture(2, 0,0);
		     }
		     @Override
		     public void onError(VKError error) {
		         showError(error.apiError != null ? error.apiError : error);
		         Unity3DCallback.doSharePicture(2, 1,0);
		    }
		});
	}

	private static Bitmap getPhoto() {
        Bitmap bitmap = null;
        try {
        	// Reads test.png from the app assets. Any failure is printed and null is returned.
        	bitmap = BitmapFactory.decodeStream(UnityPlayer.currentActivity.getAssets().open("test.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array yields null without decoding, while a null array throws.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void recycleBitmap(@Nullable Bitmap bitmap) {
        // Null is accepted, so a failed decode result can be passed straight in.
        if(bitmap != null)
        bitmap.recycle();
    }
	
	 private static void showError(VKError error) {
	        // Shows the error text in a dialog on the current Unity activity, then also logs any
	        // HTTP error.
	        new AlertDialog.Builder(UnityPlayer.currentActivity)
	        .setMessage(error.toString())
	        .setPositiveButton("OK", null)
	        .show();
	        if (error.httpError != null) {
	            Log.w("Test", "Error in request or upload", error.httpError);
	        }
	}

	 private static void makePost(VKAttachments attachments) {
		 // Posts the attachments with no message and reports ID 0.
		 makePost(attachments, null ,0);
	 }

	 private static void makePost(VKAttachments attachments, String des,final int ID) {
	        // Attachments and message go in one wall.post call. Success and failure both report
	        // the caller's ID, so the game can match the result to its share request.
	        VKRequest post = VKApi.wall().post(VKParameters.from("attachments", attachments, "message", des));
	        post.setModelClass(VKWallPostResult.class);
	        post.executeWithListener(new VKRequest.VKRequestListener() {
	            @Override
	            public void onComplete(VKResponse response) {
	                Unity3DCallback.doSharePicture(2, 0,ID);
	            }
	            @Override
	            public void onError(VKError error) {
	                showError(error.apiError != null ? error.apiError : error);
	                Unity3DCallback.doSharePicture(2, 1,ID);
	            }
	        });
	  }
	
	public static void SharePicture(byte[] b,String des,int ID) {
		// Decoding happens before the login check, so the bitmap is built even when sharing is
		// refused.
		final Bitmap image = BitmapFactory.decodeByteArray(b, 0, b.length);
		Log.d(TAG, "VKGameSdk->share is calling");
		// Only a null token blocks sharing here; unlike Login, expiry is not checked.
		if (VKAccessToken.currentToken() == null) {
			Log.d(TAG, "VKGameSdk->share not logined");
			Unity3DCallback.doSharePicture(2, 1, ID);
		} else {
			// Sharing takes two steps. The image is uploaded as JPEG at quality 0.9, then
			// onComplete takes the first returned photo and makePost puts it on the wall with the
			// description.
			VKRequest request = VKApi.uploadWallPhotoRequest(
					new VKUploadImage(image,
							VKImageParameters.jpgImage(0.9f)), 0L, 0);
					request.executeWithListener(new VKRequest.VKRequestListener() {
						@Override
						public void onComplete(VKResponse response) {
							// The bitmap is recycled only after a successful upload.
							recycleBitmap(image);
							VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel)
									.get(0);
							makePost(new VKAttachments(photoModel),des ,ID);
						}

						@Override
						public void onError(VKError error) {
							showError(error);
							Unity3DCallback.doSharePicture(2, 1, ID);
						}
					});
			Log.d(TAG, "VKGameSdk->share is called");
		}
	}

	public static void Group()
	{
		// Opens the community page in whichever app handles VIEW intents for this URI.
		Uri uri = Uri.parse("https://community.example/example-game");  
        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
        UnityPlayer.currentActivity.startActivity(it);
	}

	public static String getLoginAccessToken()
    {
		String result ="";
		// Returns an empty string rather than null when no token exists.
		if(VKAccessToken.currentToken() ==null)
		{
			result= "";
		}
		else
		{
			result = VKAccessToken.currentToken().accessToken;
		}
        return result; 
    }
	
	public static String getUserId(){
		return VKAccessToken.currentToken() == null ? "" : VKAccessToken.currentToken().userId;
	}

	public static void Bangding(){
		// Binding reuses Login, so a cached token is reported under the Login callback type rather
		// than Binding.
		Login();
	}
	
	
}
