/*
 * Keeps the app-wide state for the remote editor: display, feedback and scaling settings, IR
 * protocol parameters, a palette of used colors, and a clipboard of copied elements together with
 * the network devices they use. The main control path is setMode. It saves the previous mode, and
 * if an activity is attached it rebuilds the mode bar and binds its buttons for the new mode. Only
 * then does it store the mode and request a redraw. The selection-mode listeners copy, cut, delete
 * or move the elements in mainActivity.selectedElements. Copy and cut fill multiClipboard with
 * copies positioned relative to the selection origin, and multiClipboardNetworkDevices with copies
 * of their devices. getBoundingPos and getBoundingSize compute the box around rotated elements and
 * are meant to be used as a pair. Most fields are public and have no accessors.
 */
package de.meldalor.rcoidpro;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * As the Application subclass, one instance lives for the whole process, so its fields act as
 * shared state. mainActivity is null until something assigns it, and setMode skips all view work
 * while it is null.
 */
@SuppressLint("UseSparseArrays")
public class myApplication extends Application{

	/**
	 * Static switch read by logD. It defaults to false, so debug lines are dropped unless
	 * something sets it.
	 */
	public static boolean DEVELOPMENT;
	
	public MainActivity mainActivity = null;
	/**
	 * One of PORTRAIT, LANDSCAPE or PORTRAIT_REVERSE. setMode binds the tap that moves the mode
	 * bar only for the two portrait values.
	 */
	public int orientation = PORTRAIT;
	public int showWidgetEdge = WIDGET_EDGE_BOTH;
	public int swypeDistanceV;
	public int swypeDistanceH;
	public int landscape_height_pixels = 0;
	
	/**
	 * Current mode, one of the MODE_ constants. setMode writes it only after its view updates, so
	 * code running inside setMode still reads the old value through getMode.
	 */
	private int mode    = MODE_NORMAL;
	/**
	 * The mode active before the last setMode call; setLastMode returns to it.
	 */
	private int lastMode = MODE_NORMAL;
	
	/**
	 * Starts as opaque red in ARGB.
	 */
	public int lastChoosenColor = 0xFFFF0000;
	/**
	 * Set to true by the delete and cut listeners after they remove views; nothing in this class
	 * resets it.
	 */
	public boolean file_changed = false;
	
	/**
	 * Copies of the elements last copied or cut, keyed by the same keys as
	 * mainActivity.selectedElements. Copy and cut both clear it first, so it holds one selection
	 * at a time.
	 */
	public HashMap<Integer,RcGrafik> multiClipboard = new HashMap<Integer,RcGrafik>();
	/**
	 * Copies of the network devices used by the clipboard elements, keyed by device id, so a
	 * device shared by several elements is stored once.
	 */
	public HashMap<Long,NetworkDevice> multiClipboardNetworkDevices = new HashMap<Long,NetworkDevice>();
	
	// global variables for ListViewEntrys
	public int lvindex;
	public int lvtop;
	
	// global variables for Netzwerkliste 
	public int lvNetIndex;
	public int lvNetTop;
	
	public float ResolutionDivisor;
	public int DisplayOffsetX = 0;
	public int DisplayOffsetY = 0;
	
	public boolean hapticFeedback = true;
	public boolean opticalFeedback = true;
	public boolean showAnimationOnLoad = true;
	public boolean hideNavBar = true;
	public boolean keepScreenOn = false;
	
	public int LIRC_RAW_Freq = 38000;
	public boolean LIRCConverter_used = false;
	
	public int LIRC_Freq = 38000;
	public boolean LIRC_Const_Leght = false;
	public int LIRC_HeaderOnTime = 9000; 
	public int LIRC_HeaderOffTime = 4500; 
	public int LIRC_OneOnTime = 560; 
	public int LIRC_OneOffTime = 1690; 
	public int LIRC_ZeroOnTime = 560; 
	public int LIRC_ZeroOffTime = 565; 
	public int LIRC_Ptrail = 560; 
	public int LIRC_Repeats = 0; 
	public int LIRC_gap = 90000; 
	public BigInteger LIRC_toggle_mask = BigInteger.ZERO; 
	public int LIRC_toggle_bit = 0; 
	public int LIRC_PredataBits = 16; 
	public BigInteger LIRC_Predata = BigInteger.ZERO;
	public int LIRC_DataBits = 32; 
	public BigInteger LIRC_Data = BigInteger.ZERO;
	public int LIRC_PostDataBits = 16;
	public BigInteger LIRC_PostData = BigInteger.ZERO;
	//for our Edit site
	public boolean LIRC_SwitchPtrail = true;
	public boolean LIRC_SwitchHeader = false;
	public boolean LIRC_SwitchPredata = false;
	public boolean LIRC_SwitchPostdata = false;
	
	public int RC5_Data = 12288;
	
	/**
	 * Values for RC6_Startblock.
	 */
	public static final int RC6_21BIT = 0;
	public static final int RC6_37BIT = 1;
	public boolean RC6_LIRC_Compatible = false;
	public int RC6_Startblock = RC6_21BIT;
	public long RC6_Data = 0b100010000000000000000;
	public int RC6_DataBits = 8;
	public int RC6_PreDataBits = 13;
	
	public int ESPRecPos = 0;
	public boolean ESPAdvancedRec = false;
	
	public double ScaleFactorX = 100.0f;
	public double ScaleFactorY = 100.0f;
	public boolean ScaleProportional = true;
	
	public boolean enableKeyOverload = false;
	public static final int KEY_POWER   = 0;
	public static final int KEY_MENU   = 1;
	public static final int KEY_BACK   = 2;
	public static final int KEY_HOME   = 3;
	public static final int KEY_VOL_UP = 4;
	public static final int KEY_VOL_DOWN = 5;
	public int move_Dist = 0;
	
	public float rot_Angle = 90.0f;
	public int rot_X = -10000;
	public int rot_Y = -10000;
	
	/**
	 * Values for showWidgetEdge; BOTH (3) equals PORTRAIT (1) OR LANDSCAPE (2).
	 */
	public static final int WIDGET_EDGE_NONE      = 0;
	public static final int WIDGET_EDGE_PORTRAIT  = 1;
	public static final int WIDGET_EDGE_LANDSCAPE = 2;
	public static final int WIDGET_EDGE_BOTH      = 3;
	
	/**
	 * Values for orientation.
	 */
	public static final int PORTRAIT         = 0;
	public static final int LANDSCAPE        = 1;
	public static final int PORTRAIT_REVERSE = 2;
	
	/**
	 * Values for mode. setMode splits them into two groups. EDIT, NORMAL, RECORD_KEY, COPY,
	 * PICK_ROTATION_POINT and SELECT_TASKER hide the mode bar. The other six constants show it
	 * with a label and a close action.
	 */
	public static final int MODE_NORMAL	            = 1;
	public static final int MODE_EDIT	            = 2;
	public static final int MODE_DEL                = 3;
	public static final int MODE_COPY               = 4;
	public static final int MODE_BRING_TO_FRONT	    = 5;
	public static final int MODE_BRING_IN_BACK		= 6;
	public static final int MODE_RECORD_MAKRO       = 7;
	public static final int MODE_RECORD_KEY         = 8;
	public static final int MODE_PICK_ROTATION_POINT = 9;
	public static final int MODE_SELECT_ELEMENTS    = 10;
	public static final int MODE_MOVE_SELECTION     = 11;
	public static final int MODE_SELECT_TASKER      = 12;
	
	

	public int ButtonClickedInTheLast500ms = 0;
	public int ButtonPrellt = 0;
	public int ButtonHolding500ms = 0;
	
	/**
	 * Has six entries; the KEY_ constants span the same range, 0 to 5.
	 */
	public int[] keyIDarray = {0,0,0,0,0,0}; 
			
	/**
	 * Palette filled by registerColor and emptied by ClearColors. registerColor stores entries
	 * fully opaque and never adds the same one twice.
	 */
	public ArrayList<Integer> ColorArray = new ArrayList<Integer>();
	public void registerColor(int color){
		//skip everything with an alpha of 0
		if((color & 0xFF000000) == 0x00000000)
			return;
		//skip white and black there are always in the list
		if((color | 0xFF000000) == 0xFFFFFFFF  || (color | 0xFF000000) == 0xFF000000)
			return;
		// Alpha is forced to 0xFF before the lookup. So 0x80123456 is stored as 0xFF123456, and a
		// later 0xFF123456 counts as a duplicate and is skipped.
		if(ColorArray.contains((color  | 0xFF000000)) == false)
			ColorArray.add((color  | 0xFF000000));
	}
	
	public void ClearColors(){
		ColorArray.clear();
	}
	
	/**
	 * Size of the rotated bounding box of the clipboard elements. It is measured from
	 * getClipboardPos, so the two results only make sense together.
	 */
	public Point getClipboardSize(){
		return getBoundingSize(multiClipboard.values());
	}
	
	/**
	 * The size of the box around the rotated keys, measured from getBoundingPos.
	 */
	static Point getBoundingSize(Collection<RcGrafik> rcGrafiks){
		// The origin is found first, in a separate pass over the collection, because each extent
		// below is measured from it.
		Point boundingPos = getBoundingPos(rcGrafiks);
		Point boundingSize = new Point();
		boundingSize.x = 0;
		boundingSize.y = 0;
		
		for(RcGrafik rcGrafik: rcGrafiks){
			int x = rcGrafik.getSizeX();
			int y = rcGrafik.getSizeY();
			int posx = rcGrafik.getPosX();
			int posy = rcGrafik.getPosY();
			
			//calculate middle of view and restore in left_up later
			double hypotenuse = Math.sqrt((x*x + y*y) / 4.0);
			// A 0x0 element makes this 0/0, so asin returns NaN. Math.round then gives 0 below,
			// and the element counts as a 0x0 box at its own position.
			double angle1drehen =  Math.asin(y/2.0/hypotenuse );
			double angle2drehen = -Math.asin(y/2.0/hypotenuse );
			angle1drehen +=  rcGrafik.getAngle() * Math.PI / 180.0; 
			angle2drehen +=  rcGrafik.getAngle() * Math.PI / 180.0; 
			
			// Projecting both turned half-diagonals onto each axis and keeping the larger absolute
			// value gives the rotated box's full width and height. Example: a 100x50 element at 90
			// degrees has hypotenuse about 55.9 and base angles of plus and minus 26.57 degrees.
			// Both corners give 50 and 100, so the box is 50 wide and 100 tall.
			int xnew1 = Math.abs((int)Math.round( Math.cos(angle1drehen)* hypotenuse*2.0));
			int ynew1 = Math.abs((int)Math.round( Math.sin(angle1drehen)* hypotenuse*2.0));
			int xnew2 = Math.abs((int)Math.round( Math.cos(angle2drehen)* hypotenuse*2.0));
			int ynew2 = Math.abs((int)Math.round( Math.sin(angle2drehen)* hypotenuse*2.0));
			
			if(xnew1>xnew2)
				xnew2=xnew1;
			if(ynew1>ynew2)
				ynew2=ynew1;
			
			x = xnew2;
			y = ynew2;
			
			//restore rotation
			posx = Math.round(rcGrafik.getPosX() + rcGrafik.getSizeX() / 2.0f - x / 2.0f);
			posy = Math.round(rcGrafik.getPosY() + rcGrafik.getSizeY() / 2.0f - y / 2.0f);
			
			// Size is the farthest right and bottom edge measured from getBoundingPos(). Both
			// methods must compute the same rotated box, or the size and the origin will disagree.
			// An empty collection gives 0x0 here.
			if((posx - boundingPos.x + x) > boundingSize.x)
				boundingSize.x = posx - boundingPos.x + x;
			if((posy - boundingPos.y + y) > boundingSize.y)
				boundingSize.y = posy - boundingPos.y + y;
		}
		return boundingSize;
	}
	
	/**
	 * Top-left of the rotated bounding box of the clipboard elements, using the same rule as
	 * getClipboardSize.
	 */
	public Point getClipboardPos(){
		return getBoundingPos(multiClipboard.values());
	}
	
	/**
	 * The top left corner of the box around the rotated keys.
	 */
	static Point getBoundingPos(Collection<RcGrafik> rcGrafiks){
		Point boundingPos = new Point();
		// Start value for the minimum search. An empty collection returns (80000, 80000), and
		// positions beyond 80000 are never taken as the minimum.
		boundingPos.x = 80000;
		boundingPos.y = 80000;
		
		for(RcGrafik rcGrafik: rcGrafiks){
			int x = rcGrafik.getSizeX();
			int y = rcGrafik.getSizeY();
			//find the minimum x and y
			int posx = rcGrafik.getPosX();
			int posy = rcGrafik.getPosY();
			
			//calculate middle of view and restore in left_up later
			double hypotenuse = Math.sqrt((x*x + y*y) / 4.0);
			double angle1drehen =  Math.asin(y/2.0/hypotenuse );
			double angle2drehen = -Math.asin(y/2.0/hypotenuse );
			angle1drehen += rcGrafik.getAngle() * Math.PI / 180.0; 
			angle2drehen += rcGrafik.getAngle() * Math.PI / 180.0; 
			
			int xnew1 = Math.abs((int)Math.round( Math.cos(angle1drehen)* hypotenuse*2.0));
			int ynew1 = Math.abs((int)Math.round( Math.sin(angle1drehen)* hypotenuse*2.0));
			int xnew2 = Math.abs((int)Math.round( Math.cos(angle2drehen)* hypotenuse*2.0));
			int ynew2 = Math.abs((int)Math.round( Math.sin(angle2drehen)* hypotenuse*2.0));
			
			if(xnew1>xnew2)
				xnew2=xnew1;
			if(ynew1>ynew2)
				ynew2=ynew1;
			
			x = xnew2;
			y = ynew2;
			
			//restore rotation
			posx = Math.round(rcGrafik.getPosX() + rcGrafik.getSizeX() / 2.0f - x / 2.0f);
			posy = Math.round(rcGrafik.getPosY() + rcGrafik.getSizeY() / 2.0f - y / 2.0f);
			
			if(posx < boundingPos.x)
				boundingPos.x = posx;
			if(posy < boundingPos.y)
				boundingPos.y = posy;
		}
		return boundingPos;
	}
	
	public int getMode()
    {
        return mode;
    }
    
    /**
     * setMode first saves the current mode into lastMode. So calling this twice in a row toggles
     * between the last two modes instead of going further back.
     */
    public void setLastMode()
    {
    	setMode(lastMode);
    }
    
    /**
     * Rebuilds the mode bar for the new mode, rebinds its buttons, then stores the mode and asks
     * the current key field to redraw. Every call binds fresh listeners, so entering a mode again
     * replaces the handlers from the previous time. With no activity attached, only lastMode and
     * mode change.
     */
    public void setMode(int mode)
    {
    	
    	// Saved before anything else, so lastMode holds the previous value even when the new mode
    	// equals the current one.
    	lastMode = this.mode;
    	logD("lastMode = "+ Integer.toString(lastMode));
    	
    	if (mainActivity!=null)
		{
    		RelativeLayout closemodelayout = (RelativeLayout) mainActivity.findViewById(R.id.Layout_CloseMode);
        	TextView CurrentMode = (TextView) mainActivity.findViewById(R.id.textView_CurrentMode);
        	
        	ImageButton imageButton_CloseMode = (ImageButton) mainActivity.findViewById(R.id.imageButton_CloseMode);
        	
        	Button btnPause = (Button) mainActivity.findViewById(R.id.button_05Pause);
        	ImageButton ibtnMove = (ImageButton) mainActivity.findViewById(R.id.imageButton_Move);
        	ImageButton ibtnCopy = (ImageButton) mainActivity.findViewById(R.id.imageButton_Copy);
        	ImageButton ibtnCut  = (ImageButton) mainActivity.findViewById(R.id.imageButton_Cut);
        	ImageButton ibtnDel  = (ImageButton) mainActivity.findViewById(R.id.imageButton_Delete);
        	
        	// In landscape the label's listener is left as it is.
        	if((orientation == PORTRAIT) || (orientation == PORTRAIT_REVERSE))
        		CurrentMode.setOnClickListener(MoveCloseButtonToTop);
        	
        	// These six modes need no mode bar. mainActivity.sb is enabled again and every view is
        	// redrawn.
        	if ((mode==myApplication.MODE_EDIT) || (mode==myApplication.MODE_NORMAL) || (mode==myApplication.MODE_RECORD_KEY ||(mode == myApplication.MODE_COPY) || (mode == myApplication.MODE_PICK_ROTATION_POINT) || (mode == myApplication.MODE_SELECT_TASKER) ))
			{
        		closemodelayout.setVisibility(View.GONE);
        		mainActivity.sb.setEnabled(true);
        		mainActivity.redrawAllViews();
			}
			else
			{
				// All action buttons start hidden. The switch below shows only those the new mode
				// uses: pause for macro recording, and move, copy, cut and delete for element
				// selection.
				btnPause .setVisibility(View.GONE);
				ibtnMove .setVisibility(View.GONE);
				ibtnCopy .setVisibility(View.GONE);
				ibtnCut  .setVisibility(View.GONE);
				ibtnDel  .setVisibility(View.GONE);
				
				switch (mode) {
				case MODE_DEL:
					CurrentMode.setText(getString(R.string.action_del_element));
					break;
				case myApplication.MODE_BRING_TO_FRONT:
					CurrentMode.setText(getString(R.string.bring_to_front));
					break;
				case myApplication.MODE_BRING_IN_BACK:
					CurrentMode.setText(getString(R.string.bring_in_back));
					break;
				case myApplication.MODE_RECORD_MAKRO:
					CurrentMode.setText(getString(R.string.RecordingMakro));
					btnPause.setVisibility(View.VISIBLE);
					break;
				case myApplication.MODE_SELECT_ELEMENTS:
					CurrentMode.setText(getString(R.string.multiselection));
					// Selection mode always starts from an empty selection. mainActivity.sb stays
					// disabled until a mode from the first group enables it again.
					mainActivity.selectedElements.clear();
					ibtnMove .setVisibility(View.VISIBLE);
		        	ibtnCopy .setVisibility(View.VISIBLE);
		        	ibtnCut  .setVisibility(View.VISIBLE);
		        	ibtnDel  .setVisibility(View.VISIBLE);
		        	mainActivity.sb.setEnabled(false);
					break;
				case myApplication.MODE_MOVE_SELECTION:
					CurrentMode.setText(getString(R.string.move_selection));
					break;
				default:
					break;
				}
				
				switch (mode) {
				// Closing any of these four modes returns to edit mode through setMode, which
				// records the closed mode as lastMode.
				case MODE_DEL: 
				case myApplication.MODE_BRING_TO_FRONT:
				case myApplication.MODE_BRING_IN_BACK:
				case myApplication.MODE_MOVE_SELECTION:
					 imageButton_CloseMode.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			setMode(myApplication.MODE_EDIT);
			                }
			         });
					break;
				case myApplication.MODE_RECORD_MAKRO:
					imageButton_CloseMode.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View v) {
		        			mainActivity.leaveMakroRecordMode();
		                }
					});
					
					btnPause.setOnClickListener(new View.OnClickListener()
   		 	   		{
   		 				public void onClick(View v)
   						{
   							// mainActivity.rcGrafikRecordingMakro must be set while this mode is
   							// active, since each pause tap dereferences it.
   							mainActivity.rcGrafikRecordingMakro.MakroList.add(-1);
   						}
   		 	   		});
					break;
				case myApplication.MODE_SELECT_ELEMENTS:
					    imageButton_CloseMode.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			
			        			mainActivity.leaveSelectElementsMode();
			                }
			        	});
			        	
			        	ibtnCopy.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			
			        			// posInSelection keeps each copy's offset from the selection
			        			// origin. An element at (300,120) in a selection whose origin is
			        			// (250,100) gets (50,20).
			        			Point SelectionPos = mainActivity.getSelectionPos();
			        			// Both clipboards are emptied first, so a copy replaces any
			        			// earlier one instead of adding to it.
			        			multiClipboard.clear();
			        			multiClipboardNetworkDevices.clear();
			        			
			        			for(Integer key : mainActivity.selectedElements.keySet()){
			        				multiClipboard.put(key, new RcGrafik(mainActivity.selectedElements.get(key)));
			        				multiClipboard.get(key).posInSelection.x = multiClipboard.get(key).getPosX() - SelectionPos.x;
			        				multiClipboard.get(key).posInSelection.y = multiClipboard.get(key).getPosY() - SelectionPos.y;
			        				
			        				//copy the network Device
			        				if( (mainActivity.selectedElements.get(key).irNetworkDeviceID == 0) && (mainActivity.getNetworkDeviceSendingAllId() != 0)){
			        					copyNetworkdeviceToClipboard(mainActivity.getNetworkDeviceSendingAllId());
			        				}
			        				else if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).irNetworkDeviceID) != null){
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).irNetworkDeviceID);
			        				}
			        				
			        				if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).networkDeviceID)!=null)
									{
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).networkDeviceID);
									}
									
			        				if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).rfNetworkDeviceID)!=null)
									{
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).rfNetworkDeviceID);
									}
								}
			        			
			        			if(multiClipboard.size() > 1) // more then a element are copyd
			        				Toast.makeText(mainActivity, getString(R.string.elements_copyed), Toast.LENGTH_SHORT).show();
			        			else
			        				Toast.makeText(mainActivity, getString(R.string.element_copyed), Toast.LENGTH_SHORT).show();
			        			
			        			mainActivity.leaveSelectElementsMode();
			                }
			        	});
			        	
			        	ibtnDel.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			// Keys of selectedElements serve as child indices of the current
			        			// key field. They are therefore sorted and removed from the
			        			// highest down, because removing a lower index first would shift
			        			// the higher ones.
			        			int[] intArray = new int[mainActivity.selectedElements.size()];
			        			
			        			for(int i=0; i < intArray.length; i++){
			        				intArray[i] = (int)mainActivity.selectedElements.keySet().toArray()[i];
			        			}
			        			//sort the intArray
			        			Arrays.sort(intArray);
			        			
			        			for(int i=(intArray.length - 1); i>= 0; i--){
			        				mainActivity.selectedElements.get(intArray[i]).setAlpha(1);

			        				Animation delAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.del_object);
			        		        // Each view's animation starts 50 ms after the one before,
			        		        // highest index first. For sorted keys [2, 5, 7], index 7
			        		        // starts at 0 ms, 5 at 50 ms and 2 at 100 ms.
			        		        delAnimation.setStartOffset((intArray.length - 1 - i)* 50);
			        				mainActivity.selectedElements.get(intArray[i]).startAnimation(delAnimation);
			        				mainActivity.getCurrentTastenfeld().removeViewAt(intArray[i]);
			        			}
			        			mainActivity.selectedElements.clear();
			        			file_changed = true;
			        			mainActivity.leaveSelectElementsMode();
			        		}
			        	});
			        	
			        	ibtnCut.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			// Cut runs the same clipboard fill as the copy listener, then the
			        			// same removal as the delete listener. Changes to either of those
			        			// must be repeated here.
			        			Point SelectionPos = mainActivity.getSelectionPos();
			        			multiClipboard.clear();
			        			multiClipboardNetworkDevices.clear();
			        			
			        			for(Integer key : mainActivity.selectedElements.keySet()){
			        				multiClipboard.put(key, new RcGrafik(mainActivity.selectedElements.get(key)));
			        				multiClipboard.get(key).posInSelection.x = multiClipboard.get(key).getPosX() - SelectionPos.x;
			        				multiClipboard.get(key).posInSelection.y = multiClipboard.get(key).getPosY() - SelectionPos.y;
			        				
			        				//copy the network Device
			        				if( (mainActivity.selectedElements.get(key).irNetworkDeviceID == 0) && (mainActivity.getNetworkDeviceSendingAllId() != 0)){
			        					copyNetworkdeviceToClipboard(mainActivity.getNetworkDeviceSendingAllId());
			        				}
			        				else if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).irNetworkDeviceID) != null){
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).irNetworkDeviceID);
			        				}
			        				
			        				if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).networkDeviceID)!=null)
									{
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).networkDeviceID);
									}
									
			        				if (mainActivity.getNetworkDevice(mainActivity.selectedElements.get(key).rfNetworkDeviceID)!=null)
									{
			        					copyNetworkdeviceToClipboard(mainActivity.selectedElements.get(key).rfNetworkDeviceID);
									}
								}
			        			
			        			if(multiClipboard.size() > 1) // more then a element are copyd
			        				Toast.makeText(mainActivity, getString(R.string.elements_copyed), Toast.LENGTH_SHORT).show();
			        			else
			        				Toast.makeText(mainActivity, getString(R.string.element_copyed), Toast.LENGTH_SHORT).show();
			        			
			        			
			        			int[] intArray = new int[mainActivity.selectedElements.size()];
			        			
			        			for(int i=0; i < intArray.length; i++){
			        				intArray[i] = (int)mainActivity.selectedElements.keySet().toArray()[i];
			        			}
			        			//sort the intArray
			        			Arrays.sort(intArray);
			        			
			        			for(int i=(intArray.length - 1); i>= 0; i--){
			        				mainActivity.selectedElements.get(intArray[i]).setAlpha(1);

			        				Animation delAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.del_object);
			        		        delAnimation.setStartOffset((intArray.length - 1 - i)* 50);
			        				mainActivity.selectedElements.get(intArray[i]).startAnimation(delAnimation);
			        				mainActivity.getCurrentTastenfeld().removeViewAt(intArray[i]);
			        			}
			        			mainActivity.selectedElements.clear();
			        			file_changed = true;
			        			mainActivity.leaveSelectElementsMode();
			        		}
			        	});
			        	
			        	ibtnMove.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			// The mode is switched first. setMode hides the action buttons and
			        			// binds the close button back to edit mode before the offsets are
			        			// taken.
			        			setMode(myApplication.MODE_MOVE_SELECTION);
			        			
			        			Point SelectionPos = mainActivity.getSelectionPos();
			        			
			        			// Any running animation is cancelled and opacity restored. Each
			        			// element then gets its offset from the selection origin, computed
			        			// the same way as in copy.
			        			for(RcGrafik rcGrafik: mainActivity.selectedElements.values()){
			        				rcGrafik.clearAnimation();
			        				rcGrafik.setAlpha(1);
			        				rcGrafik.posInSelection.x = rcGrafik.getPosX() - SelectionPos.x;
			        				rcGrafik.posInSelection.y = rcGrafik.getPosY() - SelectionPos.y;
			        			}
			        			mainActivity.redrawAllViews();
			        		}
			        	});
					break;
				default:
					break;
				}
				
				closemodelayout.setVisibility(View.VISIBLE);
			}
		}
    	
    	this.mode = mode;
    	// postInvalidate queues the redraw on the UI thread instead of drawing at once.
    	if (mainActivity!=null)	
			mainActivity.getCurrentTastenfeld().postInvalidate();
    }
	
    /**
     * Copies one device into multiClipboardNetworkDevices unless its id is already there, picking
     * the copy constructor by the device's runtime class. Only the four classes tested here are
     * copied. mainActivity must be set and the id must name an existing device; the callers check
     * this before calling.
     */
    public void copyNetworkdeviceToClipboard(long networkDeviceId){
    	if(multiClipboardNetworkDevices.get(networkDeviceId) == null){
			if(mainActivity.getNetworkDevice(networkDeviceId) instanceof JBMediaLightManagerPro)
				multiClipboardNetworkDevices.put(networkDeviceId, new JBMediaLightManagerPro(mainActivity.getNetworkDevice(networkDeviceId)));
			else if(mainActivity.getNetworkDevice(networkDeviceId) instanceof JBMediaLightManagerAir)
				multiClipboardNetworkDevices.put(networkDeviceId, new JBMediaLightManagerAir(mainActivity.getNetworkDevice(networkDeviceId)));
			else if(mainActivity.getNetworkDevice(networkDeviceId) instanceof NetworkDeviceUrl)
				multiClipboardNetworkDevices.put(networkDeviceId, new NetworkDeviceUrl(mainActivity.getNetworkDevice(networkDeviceId)));
			else if(mainActivity.getNetworkDevice(networkDeviceId) instanceof Esp8266)
				multiClipboardNetworkDevices.put(networkDeviceId, new Esp8266(mainActivity.getNetworkDevice(networkDeviceId)));
			
			//copy the flag that the device is added in multiclipboard
			multiClipboardNetworkDevices.get(networkDeviceId).sendAllIR = mainActivity.getNetworkDevice(networkDeviceId).sendAllIR;
		}
    }

    /**
     * Writes s to the debug log under the tag RCoid only when DEVELOPMENT is true. A null string
     * is ignored.
     */
    public static void logD(String s)
	{
    	if (s != null)
    	{
    		if(DEVELOPMENT)
    		{
    			Log.d("RCoid", s);
    		}
    	}
	}
    
    /**
     * The two listeners swap each other on the mode label. One tap pins the mode bar to the top,
     * and the next puts it back above R.id.mySeekBar1. removeRule needs API 17, so on older
     * devices the tap does nothing and the listener is not swapped.
     */
    @SuppressLint("NewApi")
	View.OnClickListener MoveCloseButtonToTop = new View.OnClickListener() {
 		public void onClick(View v) {
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
 				RelativeLayout closemodelayout = (RelativeLayout) mainActivity.findViewById(R.id.Layout_CloseMode);
 				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)closemodelayout.getLayoutParams();
         		// ABOVE must be removed as well; with both rules set, RelativeLayout would stretch
         		// the bar from the top edge down to R.id.mySeekBar1.
         		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         		rl.removeRule(RelativeLayout.ABOVE);
         		closemodelayout.setLayoutParams(rl);
         		   
         		TextView CurrentMode = (TextView) mainActivity.findViewById(R.id.textView_CurrentMode);
         		CurrentMode.setOnClickListener(MoveCloseButtonToBottom);
 			}
 		}};
 		
    /**
     * Reverse of MoveCloseButtonToTop. ALIGN_PARENT_TOP is removed so that the ABOVE rule alone
     * decides the position.
     */
    @SuppressLint("NewApi")
	View.OnClickListener MoveCloseButtonToBottom = new View.OnClickListener() {
 		public void onClick(View v) {
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
 				RelativeLayout closemodelayout = (RelativeLayout) mainActivity.findViewById(R.id.Layout_CloseMode);
 				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)closemodelayout.getLayoutParams();
         		rl.addRule(RelativeLayout.ABOVE, R.id.mySeekBar1);
         		rl.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
         		closemodelayout.setLayoutParams(rl);
         		
         		TextView CurrentMode = (TextView) mainActivity.findViewById(R.id.textView_CurrentMode);
         		CurrentMode.setOnClickListener(MoveCloseButtonToTop);
 			}
 		}};
}
