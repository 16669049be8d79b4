/*
 * Lists the video and image entries held in the application object's shared FilesList, with a
 * storage summary and a disk-usage bar, and opens, shares, renames or deletes them. SetFilesList
 * is the central refresh: it copies each shared entry into hhList1 (the adapter's backing list),
 * keeps only the kind chosen by iCurMode, sorts by iSortType, stretches the ListView to fit every
 * row and updates the counters and the rename and delete buttons. A tap opens the file in an
 * outside viewer; a long press enters multi-select mode, where checks are written to the shared
 * entries, matched by name, and a bottom bar offers select all, rename and delete. Rename and
 * delete change storage first, then save the shared list and refresh.
 */
package com.renlavio.clonervision;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesActivity extends BaseActivity {
	/**
	 * When true, rows show a checkbox instead of the share button and arrow, taps toggle checks
	 * instead of opening files, and back leaves the mode instead of finishing.
	 */
	boolean iMutiSelectMode=false;
	private FilesAdapter filesadapter;
	private ListView listview1;
	/**
	 * Holds copies of the shared entries, rebuilt on every SetFilesList, so a check set only here
	 * is lost on the next refresh unless it also goes to the shared list through checkItem.
	 */
	ArrayList<Files> hhList1;
	Menu filebrowsermenu;
	Toolbar toolbar;
	/**
	 * Kind filter: 0 keeps every entry, 1 keeps type 0 (opened as video), 2 keeps type 1 (opened
	 * as image); it starts at 1, so videos show first.
	 */
	int iCurMode=1;
	/**
	 * Three rows of sort labels indexed by iSortType; row k swaps in the alternate string for the
	 * k-th option.
	 */
	String[][] sortlist;
	/**
	 * 0 keeps the shared list's order, 1 sorts by size with the largest first, 2 sorts by name; it
	 * is the index the sort popup returns.
	 */
	int iSortType=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_files);
		
    	sortlist=new String[][] {{
    		getString(R.string.time_1),getString(R.string.size),getString(R.string.name)},
    		{getString(R.string.time),getString(R.string.size_1),getString(R.string.name)},
    		{getString(R.string.time),getString(R.string.size),getString(R.string.name_1)}
    	};
    	
		toolbar = (Toolbar) findViewById(R.id.toolbar);
    	toolbar.setTitle(R.string.recorded_files);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    {
	    	// The back arrow is tinted white with SRC_ATOP, so only its opaque pixels take the
	    	// colour.
	    	Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
	    	upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
	    	getSupportActionBar().setHomeAsUpIndicator(upArrow);
	    }

		listview1 =  (ListView)this.findViewById(R.id.listView1);
		// getFiles returns hhList1 itself, so the adapter and SetFilesList work on the same list
		// object and clearing or filling hhList1 changes what the adapter shows.
		filesadapter=new FilesAdapter(this,getFiles());
		listview1.setAdapter(filesadapter);
		// A transparent cache colour hint stops the list from painting a solid background while it
		// scrolls.
		listview1.setCacheColorHint(Color.TRANSPARENT);

		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(iMutiSelectMode==false){
					Files fs=hhList1.get(position);

					// The full path is getPath() plus getName() with no separator added, so stored
					// paths must end with their own separator.
					if(FileUtils.checkFilePathExists(fs.getPath()+fs.getName())){
						try{
							if(fs.getType()==0){
								File file = new File(fs.getPath()+fs.getName());
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("oneshot", 0);
								intent.putExtra("configchange", 0);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									Uri contentUri = FileProvider.getUriForFile(FilesActivity.this, "com.renlavio.clonervision.provider", file);
									intent.setDataAndType(contentUri, "video/*");
								}
								else{
									intent.setDataAndType(Uri.fromFile(file), "video/*");
								}
								startActivity(intent);
							}else{
								File file = new File(fs.getPath()+fs.getName());
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("oneshot", 0);
								intent.putExtra("configchange", 0);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									Uri contentUri = FileProvider.getUriForFile(FilesActivity.this, "com.renlavio.clonervision.provider", file);
									intent.setDataAndType(contentUri, "image/*");
								}
								else{
									intent.setDataAndType(Uri.fromFile(file), "image/*");
								}
								startActivity(intent);
							}
						}catch(Exception ee){
					    	if(fs.getType()==0)
					    		showToast(getString(R.string.have_no_player));
					    	else
					    		showToast(getString(R.string.have_no_imageviewer));
						}
					}else{
				    	showToast(getString(R.string.cannot_find_midia_file));
					}
				}else{
					// The copy's current check decides the new state, checkItem writes it to the
					// shared entries, and SetFilesList rebuilds the copies so the row shows it.
					Files fs=hhList1.get(position);
					if(fs.getCheck())
						checkItem(fs,false);
					else
						checkItem(fs,true);
					
					SetFilesList();
				}
			}
		});
		
		listview1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press while already selecting is consumed and changes nothing.
				if(iMutiSelectMode==true){
					return true;
				}
				
				// Every shared check is cleared first, so a selection always starts empty; the
				// adapter refresh redraws rows with checkboxes.
				PopButtonBar(true);
				for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++)
					((GlobalValue)getApplication()).FilesList.get(i).setCheck(false);
				iMutiSelectMode=true;
				filesadapter.notifyDataSetChanged();
				SetFilesList();
				// Returning true consumes the press, so the item click listener does not also fire
				// for it.
				return true;
			}
		});
 	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is rebuilt from the shared entries each time the activity resumes, after
		// Utils.AdjustFileListSize is run on the application object.
		Utils.AdjustFileListSize((GlobalValue)getApplication());
		SetFilesList();
	}

	@Override
	public void onBackPressed() {
		// Back only leaves multi-select mode here; checks on the shared entries are left as they
		// are.
		if(iMutiSelectMode==true){
			iMutiSelectMode=false;
			PopButtonBar(false);
			filesadapter.notifyDataSetChanged();
		}else{
			finish();
		}
	}
	
	/**
	 * Converts dp to pixels with the display density; at density 2.0, 16 dp gives 32 px.
	 */
	@SuppressWarnings("unused")
	private int dp2px(int dp)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Makes a new empty hhList1 and returns that same object, which the adapter then keeps.
	 */
	private ArrayList<Files> getFiles(){
		hhList1=new ArrayList<Files>();
		return hhList1;
	}
	
	/**
	 * Rebuilds the shown list and every counter from the shared list; each caller that changes
	 * entries, mode, sort or checks calls it afterwards.
	 */
	private void SetFilesList(){
		// Without external storage the list is emptied and a message shown, and the counters,
		// progress bar and buttons are not touched.
		if(FileUtils.hasSdcard()==false){
			hhList1.clear();
			filesadapter.notifyDataSetChanged();
		    ((TextView)findViewById(R.id.storage)).setText(R.string.no_sd_card);
			return;
		}
		
		hhList1.clear();
	    // The size total adds every shared entry, including those the mode filter drops.
	    long length=0;
	    for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
	    	Files lFiles=new Files();
	    	lFiles.setCheck(((GlobalValue)getApplication()).FilesList.get(i).getCheck());
	    	lFiles.setLength(((GlobalValue)getApplication()).FilesList.get(i).getLength());
	    	lFiles.setName(((GlobalValue)getApplication()).FilesList.get(i).getName());
	    	lFiles.setPath(((GlobalValue)getApplication()).FilesList.get(i).getPath());
	    	// Every copy gets the same fixed thumbnail directory under external storage, whatever
	    	// the shared entry holds.
	    	lFiles.setThumbPath(Environment.getExternalStorageDirectory()+"/RenlaVio/thumb/");
	    	lFiles.setSize(((GlobalValue)getApplication()).FilesList.get(i).getSize());
	    	lFiles.setType(((GlobalValue)getApplication()).FilesList.get(i).getType());
	    	lFiles.setUuid(((GlobalValue)getApplication()).FilesList.get(i).getUuid());
	        length+=((GlobalValue)getApplication()).FilesList.get(i).getSize();
	        
	        if(iCurMode==0){
	    	    hhList1.add(lFiles);
	        }else if(iCurMode==1 && lFiles.getType()==0){
	    	    hhList1.add(lFiles);
	        }else if(iCurMode==2 && lFiles.getType()==1){
	    	    hhList1.add(lFiles);
	        }
	    }
	    // Only the copies are sorted; the shared list keeps its order, which case 0 shows
	    // unchanged.
	    switch(iSortType){
	    case 0:
	    	break;
	    case 1:
			Collections.sort(hhList1,new SortBySize()); 
	    	break;
	    case 2:
			Collections.sort(hhList1,new SortByName()); 
	    	break;
	    }
	    
		// Each row is inflated and measured, and the ListView height is set to the sum of row
		// heights plus the dividers between them; three rows of 120 px with 2 px dividers give 360
		// + 2 × 2 = 364 px.
		int totalheight = 0;
	    for (int i = 0; i < filesadapter.getCount(); i++) {
			View listItem = filesadapter.getView(i, null, listview1);
			listItem.measure(View.MeasureSpec.makeMeasureSpec(listItem.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
			totalheight += listItem.getMeasuredHeight();
	    }
		ViewGroup.LayoutParams params = listview1.getLayoutParams();
		params.height = totalheight	+ listview1.getDividerHeight() * (filesadapter.getCount() - 1);
		listview1.setLayoutParams(params);
    	
	    filesadapter.notifyDataSetChanged();
	    String sizestr="";
		float gbsize;
	    // Byte counts step by 1024: under 1 MiB as KB, under 1 GiB as MB, else GB; 5,242,880 bytes
	    // shows 5.00 MB.
	    if(length<1024l*1024l){
	    	gbsize=(float)length/1024f;
	    	sizestr=String.format("%.2f KB", gbsize);
	    }else if(length>=1024l*1024l&& length<1024l*1024l*1024l){
	    	gbsize=(float)length/(1024f*1024f);
	    	sizestr=String.format("%.2f MB", gbsize);
	    }else if(length>=1024l*1024l*1024l){
	    	gbsize=(float)length/(1024f*1024f*1024f);
	    	sizestr=String.format("%.2f GB", gbsize);
	    }
	    
	    String fstr="";
	    // Free and total space are scaled one step lower than the file sizes, printed undivided as
	    // KB, divided by 1024 for MB and by 1024² for GB, so these values are read as kilobyte
	    // counts; 2,097,152 shows 2.00 GB.
	    long flen=FileUtils.getFreeDiskSpace();
	    if(flen<1024l){
	    	fstr=String.format("%.2f KB", (float)flen);
	    }else if(flen>=1024l && flen<1024l*1024l){
	    	fstr=String.format("%.2f MB", (float)flen/1024f);
	    }else if(flen>=1024l*1024l){
	    	fstr=String.format("%.2f GB", (float)flen/(1024f*1024f));
	    }
	    
	    String tstr="";
	    long tlen=FileUtils.getTotalDiskSpace();
	    if(tlen<1024l){
	    	tstr=String.format("%.2f KB", (float)tlen);
	    }else if(tlen>=1024l && tlen<1024l*1024l){
	    	tstr=String.format("%.2f MB", (float)tlen/1024f);
	    }else if(tlen>=1024l*1024l){
	    	tstr=String.format("%.2f GB", (float)tlen/(1024f*1024f));
	    }
	    
	    // The file count is the size of the whole shared list, not of the filtered rows.
	    String storegestr=String.format("Files : %d ,   Size : %s ,   Free : %s ,   Total : %s",((GlobalValue)getApplication()).FilesList.size(),sizestr,fstr,tstr);
	    ((TextView)findViewById(R.id.storage)).setText(storegestr);
	    
	    // Used space is total minus free, and the percentage truncates; total 1000 and free 250
	    // give 750 × 100 / 1000 = 75%.
	    long dlen=tlen-flen;
	    if(dlen!=0){
	    	NumberProgressBar nb=(NumberProgressBar)findViewById(R.id.totalprogress);
	    	int i=(int)((dlen*100)/tlen);
	    	nb.setProgress(i);
	    	((TextView)findViewById(R.id.percent)).setText(i+"%");
	    }else{
	    	NumberProgressBar nb=(NumberProgressBar)findViewById(R.id.totalprogress);
	    	nb.setProgress(100);
	    	((TextView)findViewById(R.id.percent)).setText("100%");
	    }
	    
	    // getCheckedCount returns the number of checked entries. Rename needs exactly one and
	    // delete needs at least one.
	    if(getCheckedCount()==1)
	    	findViewById(R.id.rename).setEnabled(true);
	    else
	    	findViewById(R.id.rename).setEnabled(false);
	    
	    if(getCheckedCount()>0)
	    	findViewById(R.id.delete).setEnabled(true);
	    else
	    	findViewById(R.id.delete).setEnabled(false);
	    
	    // Called for its side effect of setting the select-all icon; the result is not used.
	    isAllChecked();
	}

	/**
	 * Hiding returns early if the bar is already gone and sets GONE only when the 500 ms slide-out
	 * ends, so the bar stays visible while it moves; showing sets VISIBLE before the 200 ms
	 * slide-in starts so the animation can be seen.
	 */
	private void PopButtonBar(boolean show){
		if(show==false){
		    if(findViewById(R.id.buttombarlayout).getVisibility()==View.GONE)
		    	return;
		    
		    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() 
		    {
		        @Override
		        public void onAnimationStart(Animation animation) {}
		        @Override
		        public void onAnimationRepeat(Animation animation) {}
		        @Override
		        public void onAnimationEnd(Animation animation) 
		        {
		            findViewById(R.id.buttombarlayout).setVisibility(View.GONE);
		        }
		    };

		    Animation exitAnimation = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_bot_out);
		    exitAnimation.setDuration(500);
		    exitAnimation.setAnimationListener(mAnimationListener);
		    findViewById(R.id.buttombarlayout).startAnimation(exitAnimation);
		}else{
		    MyLog.i("eMPIA","full false!!!");
		    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() 
		    {
		        @Override
		        public void onAnimationStart(Animation animation) {}
		        @Override
		        public void onAnimationRepeat(Animation animation) {}
		        @Override
		        public void onAnimationEnd(Animation animation) 
		        {
		        	findViewById(R.id.buttombarlayout).setVisibility(View.VISIBLE);
		        }
		    };
		    Animation enterAnimation = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_top_in);
		    enterAnimation.setDuration(200);
		    enterAnimation.setAnimationListener(mAnimationListener);
		    findViewById(R.id.buttombarlayout).setVisibility(View.VISIBLE);
		    findViewById(R.id.buttombarlayout).startAnimation(enterAnimation);
		}
	}
	
	/**
	 * Leaves multi-select mode and clears the check on every shared entry of either kind.
	 */
	public void onCancelClicked(View v){
		iMutiSelectMode=false;
		PopButtonBar(false);
		filesadapter.notifyDataSetChanged();
		for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
			((GlobalValue)getApplication()).FilesList.get(i).setCheck(false);
		}
	}
	
	/**
	 * Returns true when every shared entry that isSameType matches is checked, and true as well
	 * when none match; the select-all button shows the uncheck-all image when true and the
	 * check-all image otherwise.
	 */
	public boolean isAllChecked(){
		for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
			Files fs=((GlobalValue)getApplication()).FilesList.get(i);
			if(!fs.getCheck() && isSameType(fs)){
				((ImageButton)findViewById(R.id.selectall)).setImageResource(R.drawable.btn_style_checkall);
				return false;
			}
		}
		((ImageButton)findViewById(R.id.selectall)).setImageResource(R.drawable.btn_style_uncheckall);
		return true;
	}
	
	/**
	 * Flips all entries of the current kind together: if they are all checked they are all
	 * cleared, otherwise all are checked; entries of the other kind keep their checks.
	 */
	public void onSelectAllClicked(View v){
		if(isAllChecked()){
			for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
				Files fs=((GlobalValue)getApplication()).FilesList.get(i);
				if(isSameType(fs))fs.setCheck(false);
			}
		}else{
			for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
				Files fs=((GlobalValue)getApplication()).FilesList.get(i);
				if(isSameType(fs))fs.setCheck(true);
			}
		}
		
	    if(getCheckedCount()==1)
	    	findViewById(R.id.rename).setEnabled(true);
	    else
	    	findViewById(R.id.rename).setEnabled(false);
	    
	    if(getCheckedCount()>0)
	    	findViewById(R.id.delete).setEnabled(true);
	    else
	    	findViewById(R.id.delete).setEnabled(false);
	    
		SetFilesList();
		return;
	}
	
	/**
	 * Renames the first checked shared entry in list order, and does nothing when no entry is
	 * checked.
	 */
	public void onChangeNameClicked(View v){
		int i;
		for(i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
			if(((GlobalValue)getApplication()).FilesList.get(i).getCheck())
				break;
		}
		if(i>=((GlobalValue)getApplication()).FilesList.size())
			return;
		
		final Files fs=((GlobalValue)getApplication()).FilesList.get(i);
		Utils.StartEditer(getString(R.string.change_file_name), fs.getName(), this, new Utils.ResultCallBack2() {
			public void callback(boolean isConfirm,String name) {
				if(isConfirm){
					// The new name stays in the same directory; the entry's name is updated only
					// after the rename call, and the list is saved before the refresh.
					FileUtils.reNamePath(fs.getPath()+fs.getName(), fs.getPath()+name);
					fs.setName(name);
					Utils.SaveFileList((GlobalValue)getApplication(),FilesActivity.this);
					SetFilesList();
					iMutiSelectMode=false;
					PopButtonBar(false);
				}
			}
		});
	}
	
	/**
	 * Deletes each checked entry's file and its thumbnail, removes it from the shared list, saves
	 * the list once, then leaves multi-select mode; with checks on a, b but not c, a and b are
	 * removed at index 0 and c is kept at index 0.
	 */
	public void onDeleteClicked(View v){
		int i;
		// only advance when the current entry was kept; removal shifts the next one into place
		for(i=0;i<((GlobalValue)getApplication()).FilesList.size();){
			Files fs=((GlobalValue)getApplication()).FilesList.get(i);
			if(fs.getCheck()){
				// The thumbnail is stored as the file name plus ".png" in RenlaVio/thumb, where
				// the list makes it.
				FileUtils.deleteFile(fs.getPath()+fs.getName());
				FileUtils.deleteFile(Environment.getExternalStorageDirectory()+"/RenlaVio/thumb/"+fs.getName()+".png");
				((GlobalValue)getApplication()).FilesList.remove(i);
			}else{
				i++;
			}
		}
		
		Utils.SaveFileList((GlobalValue)getApplication(),FilesActivity.this);
		SetFilesList();
		
		iMutiSelectMode=false;
		PopButtonBar(false);
	}
	
	/**
	 * Counts checked shared entries of both kinds, not only the rows on screen.
	 */
	private int getCheckedCount(){
		int count=0;
		for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
			if(((GlobalValue)getApplication()).FilesList.get(i).getCheck())
				count++;
		}
		
		return count;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filebrower, menu);
		// The inflated menu is kept in a field.
		filebrowsermenu=menu;
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch(item.getItemId()){
	    case android.R.id.home:
	    	onBackPressed();
	    	return true;
	    case R.id.sort:
	    	// The popup shows the label row for the current sort, and the chosen index becomes the
	    	// new sort type before the list is rebuilt.
	    	showPopupMenu(sortlist[iSortType],new BaseActivity.ResultCallBack3() {
				public void callback(int index) {
					iSortType=index;
					SetFilesList();
				}
			});
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Switches to videos, type 0, and rebuilds the list.
	 */
	public void onVideoFileClicked(View v){
		iCurMode=1;
		SetFilesList();
	}

	/**
	 * Switches to images, type 1, and rebuilds the list.
	 */
	public void onImageFileClicked(View v){
		iCurMode=2;
		SetFilesList();
	}
	
	/**
	 * Decides the kind by whether ".mp4" appears anywhere in the name, not by the type field: mode
	 * 1 matches names with it, mode 2 names without it, and mode 0 matches nothing; "clip.mp4.jpg"
	 * counts as a video.
	 */
	public boolean isSameType(Files fs){
		if(fs.getName().indexOf(".mp4")>=0 && iCurMode==1){
			return true;
		}else if(fs.getName().indexOf(".mp4")<0 && iCurMode==2){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Sets the check on every shared entry whose name equals the given one, so entries with the
	 * same name change together; the given entry can be a copy from hhList1.
	 */
	public void checkItem(Files hh,boolean tf){
		for(int i=0;i<((GlobalValue)getApplication()).FilesList.size();i++){
			Files fs=((GlobalValue)getApplication()).FilesList.get(i);
			if(fs.getName().equals(hh.getName())){
				fs.setCheck(tf);
			}
		}
	}
	
	/**
	 * Binds rows from the list it was given; H caches each row's child views in the row's tag so
	 * recycled rows skip findViewById.
	 */
	public class FilesAdapter  extends BaseAdapter{
	    private ArrayList <Files>list = new ArrayList<Files>();
	    private Context context;
	    private class H 
	    { 
	    	ImageView thumbimage;
	    	TextView filename;
	    	TextView filetime;
	    	TextView filesize;
	    	ImageView right;
	    	ImageButton share;
	    	CheckBox enabled;
	    }
	    public FilesAdapter(Context context,ArrayList <Files> list){
	        this.context=context;
	        this.list=list;
	    }
	    @Override
	    public int getCount(){
	        return list.size();
	    }
	    @Override
	    public Object getItem(int position){
	        return list.get(position);
	    }
	    @Override
	    public long getItemId(int position){
	        return position;
	    }
	    @Override
	    public View getView(final int position,View convertView,ViewGroup parent){
			H h = null;
	        View v=convertView;
	        final Files hh = list.get(position);
	        // A new row is inflated only when there is no view to recycle; a recycled row brings
	        // its H from the tag.
	        if(v==null){
	            v=LayoutInflater.from(context).inflate(R.layout.files,parent,false);
	    	    h=new H();
	    	    h.thumbimage = (ImageView)v.findViewById(R.id.thumbimage);
	    	    h.filename = (TextView)v.findViewById(R.id.filename);
	    	    h.filetime = (TextView)v.findViewById(R.id.filetime);
	    	    h.filesize = (TextView)v.findViewById(R.id.filesize);
	    	    h.right = (ImageView)v.findViewById(R.id.right);
	    	    h.share = (ImageButton)v.findViewById(R.id.share);
	    	    h.enabled = (CheckBox)v.findViewById(R.id.enabled);
	    	    v.setTag(h);
	        }else{
	        	h=(H)v.getTag();
	        }  

		    h.filename.setText(hh.getName());
		    String ss="";
		    float f=1f;
		    // Sizes of 1 TiB or more match no branch and leave the size text empty.
		    if(hh.getSize()<1024l*1024l){
		    	f=(float)hh.getSize()/1024f;
		    	ss=String.format("%.2f KB", f);
		    }else if(hh.getSize()>=1024l*1024l&& hh.getSize()<1024l*1024l*1024l){
		    	f=(float)hh.getSize()/(1024f*1024f);
		    	ss=String.format("%.2f MB", f);
		    }else if(hh.getSize()>=1024l*1024l*1024l&& hh.getSize()<1024l*1024l*1024l*1024l){
		    	f=(float)hh.getSize()/(1024f*1024f*1024f);
		    	ss=String.format("%.2f GB", f);
		    }
    	    // Type 0 shows its length as a time string; other entries blank the time so a recycled
    	    // row does not keep an earlier duration.
    	    if(hh.getType()==0){
    	        h.filetime.setText(Utils.SecondToTimeString(hh.getLength()));
    	        try{
    		        // The thumbnail is built from the thumbnail directory plus name and from the
    		        // media file's path, and any exception leaves the image view as it was.
    		        h.thumbimage.setImageBitmap(FileUtils.GetThumbpic(hh.getThumbPath()+hh.getName(),hh.getPath()+hh.getName()));
    	        }catch(Exception e){
    	        	// a missing thumbnail is not an error
    	        }
    	    }else{
    	        try{
    	        	h.filetime.setText("");
			        h.thumbimage.setImageBitmap(FileUtils.GetThumbpic(hh.getThumbPath()+hh.getName(),hh.getPath()+hh.getName()));
    	        }catch(Exception e){
    	        	// a missing thumbnail is not an error
    	        }
    	    }
		    h.filesize.setText(ss);
		    
		    // INVISIBLE rather than GONE keeps the views' space, so rows do not shift when the
		    // mode changes.
		    if(iMutiSelectMode==false){
		    	h.enabled.setVisibility(View.INVISIBLE);
		    	h.right.setVisibility(View.VISIBLE);
		    	h.share.setVisibility(View.VISIBLE);
		    }else{
		    	h.enabled.setVisibility(View.VISIBLE);
		    	h.right.setVisibility(View.INVISIBLE);
		    	h.share.setVisibility(View.INVISIBLE);
		    }
		    // The previous bind's listener is dropped first, so showing this entry's state does
		    // not change the entry a recycled view showed before.
		    h.enabled.setOnCheckedChangeListener(null);
		    h.enabled.setChecked(hh.getCheck());
		    
		    // The listener reads hhList1 at this row's position when it fires, updates that copy
		    // and the shared entries, refreshes the select-all icon and the rename and delete
		    // buttons, and does not rebuild the list.
		    h.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
		        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){  
					Files hh=hhList1.get(position);
					// The shown copy follows too, so a tap on the row next toggles from this state.
					hh.setCheck(isChecked);
					checkItem(hh,isChecked);
					isAllChecked();
				    if(getCheckedCount()==1)
				    	findViewById(R.id.rename).setEnabled(true);
				    else
				    	findViewById(R.id.rename).setEnabled(false);
				    
				    if(getCheckedCount()>0)
				    	findViewById(R.id.delete).setEnabled(true);
				    else
				    	findViewById(R.id.delete).setEnabled(false);
		        }  
		    });

		    h.share.setOnClickListener(new View.OnClickListener() {
				 @Override
                 public void onClick(View v) {
        			 // Names without ".mp4" are shared as images, others as videos, each through a
        			 // chooser titled from resources.
        			 if(hh.getName().indexOf(".mp4")<0){
                         Intent share_intent = new Intent();
                         share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                         
                         File file = new File(hh.getPath()+hh.getName());
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
             				 share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
             				 Uri contentUri = FileProvider.getUriForFile(FilesActivity.this, "com.renlavio.clonervision.provider", file);
                             
                             share_intent.putExtra(Intent.EXTRA_STREAM, contentUri);//添加分享内容
                             share_intent.setType("image/*");//设置分享内容的类型
                         }else{
                             share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));//添加分享内容
                             share_intent.setType("image/*");//设置分享内容的类型
                         }
                         //创建分享的Dialog
                         share_intent = Intent.createChooser(share_intent, FilesActivity.this.getString(R.string.share_file_to));
                         FilesActivity.this.startActivity(share_intent);
        			 }else{
                          Intent share_intent = new Intent();
                          share_intent.setAction(Intent.ACTION_SEND);//设置分享行为 
                          File file = new File(hh.getPath()+hh.getName());
          				  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                              share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                              Uri contentUri = FileProvider.getUriForFile(FilesActivity.this, "com.renlavio.clonervision.provider", file);
          			  
                              share_intent.putExtra(Intent.EXTRA_STREAM, contentUri);//添加分享内容
                              share_intent.setType("video/*");//设置分享内容的类型
          				  }else{
                              share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));//添加分享内容
                              share_intent.setType("video/*");//设置分享内容的类型
          				  }
                          //创建分享的Dialog
                          share_intent = Intent.createChooser(share_intent, FilesActivity.this.getString(R.string.share_file_to));
                          FilesActivity.this.startActivity(share_intent);
        			 }
                 }
		    });
		    
	        return v;
	    }
	}
	
	/**
	 * Orders by String.compareTo, which is case-sensitive, so "B.jpg" sorts before "a.jpg".
	 */
	class SortByName implements Comparator{
		public int compare(Object arg0,Object arg1) {
			Files file0=(Files)arg0;
			Files file1=(Files)arg1;
			return file0.getName().compareTo(file1.getName());
		}
	}

	/**
	 * The arguments are swapped so larger sizes come first; for sizes 10 and 20, Long.compare(20,
	 * 10) is 1, so the 20 entry sorts ahead, and Long.compare cannot overflow the way a
	 * subtraction could.
	 */
	class SortBySize implements Comparator{
		public int compare(Object arg0,Object arg1) {
			Files file0=(Files)arg0;
			Files file1=(Files)arg1;
			return Long.compare(file1.getSize(),file0.getSize());
		}
	}
}
