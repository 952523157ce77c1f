/*
 * Shows the other party's profile for a conversation, using ids and the type passed in the Intent.
 * It decides which of FROM and TO is the current account, so toContact is the other person. The
 * header shows that contact's photo, or a bitmap of up to two initials when there is none. A group
 * lists its participants. Otherwise the participant list is hidden and the adapter gets only
 * fromContact. A horizontal RecyclerView shows images from mediaPaths, which
 * ProfileAttachmentLoader fills, and MediaAdapter loads each image from a cache or through
 * ProfileImageLoader.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.adapter.ProfileAdapter;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;

import java.io.File;
import java.util.ArrayList;

import net.torrevex.aqua.life.R;

public class ProfileActivity extends CashewnutActivity
{
	ListView participantList; 
	ProfileAdapter contactAdapter;
	static String TAG = "ProfileActivity";
	TextView mediaLabel;
	CollapsingToolbarLayout collapsingToolbar;
	Bitmap avatarBitmap;
	ImageView expandedImage;
	RecyclerView mediaList;
	Attachment conversation;
	String currentUserId = "";
	private Contact toContact = null;
	private Contact fromContact = null;
	int conversationType = 0;
	ArrayList<String> participants = null;
	String threadId ="";
	String groupId ="";
    ArrayList<String> mediaPaths = new ArrayList<String>();
	MediaAdapter mediaAdapter = null;

    /**
     * Returns a local attachment file only when the message status is above 1, localPath is not
     * blank, the file exists and its length equals attachment.size. For example, a 2048-byte
     * attachment whose file holds 1024 bytes gives null. Exceptions are logged and also give null.
     */
    static File findCachedFile(Message conversation, Attachment attachment)
    {
	try
	{
		if(conversation.status > 1 && attachment.localPath!=null && !attachment.localPath.trim().equalsIgnoreCase(""))
	    {
		    File cachedFile = new File(attachment.localPath);
		    if(cachedFile.exists() && cachedFile.length() == attachment.size)
		    {                
	                return cachedFile;
		    }
	    }                
	}
	catch(Exception e)
	{
		Logger.log(TAG + e.getMessage());
	}
        return null;
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.profilenew);
        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        collapsingToolbar.setTitle(getTitle());
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
       collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
       // The thread id comes from the "thread" extra and is null if the extra is missing.
       threadId = getIntent().getStringExtra("thread");
		 setSupportActionBar(toolbar);
		  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		  getSupportActionBar().setHomeButtonEnabled(true);
        appContext = this;
		    lastInteractionTime = System.currentTimeMillis();  
		    mediaList = (RecyclerView) findViewById(R.id.recyclerView);
		    mediaList.setNestedScrollingEnabled(false);
		    mediaLabel = (TextView) findViewById(R.id.media);
            expandedImage = (ImageView) findViewById(R.id.expandedImage);
	    participantList = (ListView) findViewById(R.id.list);
	    participantList.getDrawingCache(false);
	    participantList.setScrollingCacheEnabled(false);
	    participantList.setCacheColorHint(0);
	    // currentUserId starts as "", so it is always filled here from the stored account.
	    if(currentUserId==null || currentUserId.trim().equals(""))
	    {
	        currentUserId = AccountStore.getInstance().getAccount().cashewId;
	    }
	    String to = getIntent().getStringExtra("TO");
	    String from = getIntent().getStringExtra("FROM");
	    conversationType = getIntent().getIntExtra("type", 0);
	    // The extra key is spelled "participents" and must match the sender's key.
	    participants = getIntent().getStringArrayListExtra("participents");
            // When the current user sent the message, FROM is self and TO is the other party.
            // Otherwise they swap, so toContact is always the other party. For example, with
            // current "amy", FROM "bob" and TO "amy", toContact becomes bob. The store's contacts
            // get the Intent ids written into cashewId.
            if(currentUserId.equals(from))
            {
                fromContact = ContactStore.getInstance().getContact(from);
                fromContact.cashewId = from;
                toContact = ContactStore.getInstance().getContact(to);
                toContact.cashewId =to ;
            }
            else
            {
                fromContact = ContactStore.getInstance().getContact(to);
                fromContact.cashewId =to;
                toContact = ContactStore.getInstance().getContact(from);
                toContact.cashewId =from ;
            }
            toContact.icon = (new ImageLoader()).getContactIcon(appContext, toContact.avatarPath, toContact.name);
            fromContact.icon = (new ImageLoader()).getContactIcon(appContext, fromContact.avatarPath, fromContact.name);
	    TextView cashewnutId = (TextView)findViewById(R.id.cashewnutId);
		    findViewById(R.id.icon);
		    TextView  participentTv = (TextView)findViewById(R.id.participents);
	    ArrayList<Contact> contacts = new ArrayList<>();

cashewnutId.setText(toContact.cashewId);
		collapsingToolbar.setTitle(toContact.name);
		avatarBitmap = (new ImageLoader()).getContactPhoto(appContext, toContact.avatarPath, true);
		if(avatarBitmap==null) {
			String avatar_label = "";
			// The listed punctuation is removed first, and the cashewId is used when the name is
			// null or empty. For example, "Mary-Ann Lee" becomes "MaryAnn Lee".
			String givenName = (toContact.name != null && !toContact.name.equals(""))?toContact.name.replaceAll("[-+.^:,]", ""):toContact.cashewId.replaceAll("[-+.^:,]", "");
			// split the name at whitespace
			String[] givenNames = givenName.split("\\s+");
			// This counts the initials taken so far and stops at two. Empty tokens from leading
			// whitespace are skipped, so "  bob smith jr" gives "BS".
			int avatarLabelInitailLength = 0;
			for (String name:givenNames
					) {
				if (!name.equals("")) {
					// concatinate initials
					if (avatarLabelInitailLength < 2) {
						avatar_label += name.substring(0, 1).toUpperCase();
						avatarLabelInitailLength++;
					}
				}
			}
			// generate color
			int color = com.a.a.a.a.b.a(avatar_label);
			// build the avatar image from the initials and the color
			avatarBitmap  = BitmapRotator.toBitmap(com.a.a.a_2.a().a(avatar_label, color), 200, 200);
		}
        // Palette works asynchronously and hands its result to ProfilePaletteListener.
        Palette.from(avatarBitmap).generate(new ProfilePaletteListener(this));
        expandedImage.setImageBitmap(avatarBitmap);
		 // Only the group branch fills contacts from the participant ids, and the list is shown
		 // only when at least one id was given. The other branch hides the list but still gives
		 // the adapter fromContact.
		 if(conversationType == FullMessage.TYPE_GROUP)
	    {
	        		if(participants!=null)
	        		{
	        			for(int i=0;participants.size()>i;i++)
	        			{
	        				Contact pcontact = ContactStore.getInstance().getContact(participants.get(i));
	        				pcontact.cashewId=participants.get(i);
	        				contacts.add(pcontact);
	        			}
	        		}
	    	        if(contacts.size()>0)
	                {
	        	        participentTv.setVisibility(View.VISIBLE);
	        	        participantList.setVisibility(View.VISIBLE);
	                }
	          
	        
	    }
	    else
	    {
	    	   participentTv.setVisibility(View.GONE);
		   participantList.setVisibility(View.GONE);
				contacts.add(fromContact);
	    }
		 contactAdapter = new ProfileAdapter(this,contacts);			 
		 participantList.setAdapter(contactAdapter);
		// The adapter holds mediaPaths by reference, so paths that the loader adds are what it
		// binds.
		mediaAdapter=new MediaAdapter(mediaPaths, getApplication());
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mediaList.setLayoutManager(layoutManager);
        // Called from onCreate on the UI thread, runOnUiThread runs the loader immediately, before
        // the adapter is attached and notified.
        runOnUiThread(new ProfileAttachmentLoader(this));
        mediaList.setAdapter(mediaAdapter);
        mediaAdapter.notifyDataSetChanged();
    }
	 
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 super.onOptionsItemSelected(item);
	        switch (item.getItemId()) {
	            case android.R.id.home:
					setResult(RESULT_OK);
					finish();
	                return true;
	        }
	        // Items other than home are reported as not handled.
	        return false;
	    }


	/**
	 * Binds image paths to thumbnails in the horizontal media strip. A cached bitmap is shown at
	 * once and makes the media label visible. A cache miss posts ProfileImageLoader with the
	 * holder's ImageView to fill it later.
	 */
	public final class MediaAdapter extends RecyclerView.Adapter {
		public MediaAdapter(ArrayList<String> src, Context c) {
			items = src;
			context = c;
		}
		@Override
		public final int getItemCount() {
			return items.size();
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
			ImageViewHolder vh = (ImageViewHolder)holder;
			String path = items.get(i);
			Bitmap bm = ConversationViewActivity.getCachedBitmap(path);
			if(bm==null)
			{
				runOnUiThread(new ProfileImageLoader(ProfileActivity.this,path,vh.imageView));
			}
			else
			{
				if(items.size()>0)
				{
					mediaLabel.setVisibility(View.VISIBLE);
				vh.imageView.setImageBitmap(bm);
				}
				else
				{
					mediaLabel.setVisibility(View.GONE);
				}

			}
			// The listener gets this adapter and the bound position, so a tap opens the image at
			// that index of items.
			vh.imageView.setOnClickListener(new GalleryOpenListener(this,i)
			);
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.reccleview_list_item, viewGroup, false);
			return  new ImageViewHolder(itemView);
		}

		public final class ImageViewHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			public ImageViewHolder(View v) {
				super(v);
				imageView =
						(ImageView) v.findViewById(R.id.imageview);

			}
		}
		
		
		ArrayList<String> items;
		Context context;
		final ProfileActivity profileActivity = ProfileActivity.this;
	}
}
