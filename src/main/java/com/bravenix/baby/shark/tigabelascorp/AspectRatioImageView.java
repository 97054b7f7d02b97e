/*
 * Sizes an image view from its drawable's intrinsic proportions. The constructor reads a mode bit
 * set, an optional ancestor id and two ratios from styled attributes once. onMeasure starts from
 * the spec sizes minus padding and may cap them by a fraction of a named ancestor's size. It then
 * hands ImageView adjusted measure specs, so that one dimension follows from the other or both fit
 * inside the box. With no drawable, mode 0 or a non-positive intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView{

	  // flags selecting how the drawable's aspect ratio is applied
	  private final boolean useWidthRatio;
	  private final boolean useHeightRatio;
	  
	/**
	 * Resource id of an ancestor whose size caps the measured box; View.NO_ID when the attribute
	 * is absent, which turns the cap off.
	 */
	private final int relativeToId;
	  /**
	   * Fractions of the ancestor's width and height used as caps. Both default to 1, and when
	   * both are 1 the ancestor search is skipped even if relativeTo is set.
	   */
	  private final double widthRatio;
	  private final double heightRatio;
	  
	  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);

	    // The TypedArray has to be recycled once all values are read, which happens only after the
	    // fields below are set.
	    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);	    
	    // The mode is a bit set. Bit 1 selects the width ratio and bit 2 the height ratio. A
	    // value of 3 sets both, which fits the drawable inside the available box.
	    useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
	    useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
	      
	    // ancestor view to be used for sizing
	    relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
	    
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
	     
	    a.recycle();	    
	  }

	  @Override
	  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

	    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    
	    final int widthPadding = getPaddingLeft() + getPaddingRight();
	    final int heightPadding = getPaddingTop() + getPaddingBottom();
	    
	    // default to parent dimensions
	    double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding; 
	    double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if ((relativeToId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) 
        {                                         	  
    	  ViewParent container = getParent();    	  
    	  // Walks up the parent chain until it reaches a parent that is not a View. Only the first
    	  // ancestor with the matching id is used, and the break ends the walk even when that
    	  // ancestor has no layout params.
    	  while (container instanceof View) 
    	  {	  
    		  if (((View)container).getId() == relativeToId) 
    		  {
    			  final ViewGroup.LayoutParams lp = ((View)container).getLayoutParams();                  
	    		  
    			  if (lp != null)
    			  {    				  
    				  // A positive layout size is a fixed pixel value and is used directly.
    				  // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
    				  // measured size is used instead.
    				  double ancestorWidth = lp.width > 0 ? lp.width : ((View)container).getMeasuredWidth();
                      double ancestorHeight = lp.height > 0 ? lp.height : ((View)container).getMeasuredHeight(); 
                      
    				  // subtract padding
    				  double widthCap = (ancestorWidth * widthRatio) - widthPadding;
    				  double heightCap = (ancestorHeight * heightRatio) - heightPadding;
    				  
        	    	  // Caps only ever shrink the size, and a non-positive cap is ignored.
        	    	  // Example: ancestor 1000 wide, widthRatio 0.5 and padding 20 give a cap of
        	    	  // 480, so a width of 600 becomes 480.
        	    	  if (widthCap > 0 && (width > widthCap))
        	    	  {
        	    		  width = widthCap;
        	    	  }
        	    	  
        	    	  if (heightCap > 0 && (height > heightCap))
        	    	  {
        	    		  height = heightCap;                   	    		  
        	    	  }                 	    	  
    			  }
    			  break;
    		  }
    		  container = container.getParent();
          }       
        }        		
 
     	  final Drawable d = getDrawable();	  	  

          if (d != null)
          {
        	  if (useWidthRatio && useHeightRatio) 
        	  {	        		       
        		  final double dw = d.getIntrinsicWidth();
        		  final double dh = d.getIntrinsicHeight();
        		  
        		  // Drawables without an intrinsic size report -1, which sends them to plain
        		  // ImageView measurement.
        		  if (dw > 0d && dh > 0d)
        		  {
                      // scale both width and height to match parent; cannot exceed parent boundaries
	        		  final double scaleX = Math.abs(width / dw);
	        		  final double scaleY = Math.abs(height / dh);
	        		  // The smaller scale makes the drawable fit inside the box. Example: box
	        		  // 400x300 and drawable 200x100 give scaleX 2 and scaleY 3, so the scale is 2
	        		  // and the result is 400x200.
	        		  final double scale = Math.min(scaleX, scaleY);
	        		  
	        		  // Adding 0.5 before the int cast rounds non-negative values to the nearest
	        		  // pixel. Padding is added back so that the exact spec covers the whole view.
	        		  final int w = (int) ((dw * scale) + 0.5);
	        		  final int h = (int) ((dh * scale) + 0.5);
	        		  
	        		  super.onMeasure(
	        				  MeasureSpec.makeMeasureSpec(
	        						  w + widthPadding, MeasureSpec.EXACTLY), 
	        				  MeasureSpec.makeMeasureSpec(
	        						  h + heightPadding, MeasureSpec.EXACTLY));
        		  }
        		  else        		  
        		  {        		  
        			  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		  }        		        		        		  	        			    		  	    		  
	          }
	          else if (useWidthRatio)                                          
	          {	        	  
	        	  final double dw = d.getIntrinsicWidth();
	  
	        	  if (dw > 0d)
	        	  {
	                      // keep the measured width, capped by the ancestor, and use the ratio to
	                      // compute the required height
		              final int h = (int) ((width * d.getIntrinsicHeight() / dw) + 0.5);
		              
		              super.onMeasure(
		            		  MeasureSpec.makeMeasureSpec((int) width + widthPadding, widthMode),
	        				  MeasureSpec.makeMeasureSpec(h + heightPadding, MeasureSpec.EXACTLY));
	        	  }
	        	  else
	        	  {
	        		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	  }
	          }
	          else if (useHeightRatio)
	          {
	        	  final double dh = d.getIntrinsicHeight();
	  
	        	  if (dh > 0d)
	        	  {
	        		  // keep the measured height, capped by the ancestor, and use the ratio to
	        		  // compute the required width
        			  final int w = (int) ((height * d.getIntrinsicWidth() / dh) + 0.5);

					  super.onMeasure(
	        				  MeasureSpec.makeMeasureSpec(w + widthPadding, MeasureSpec.EXACTLY),
	        				  MeasureSpec.makeMeasureSpec((int) height + heightPadding, heightMode));
	        	  }
	        	  else
	        	  {
	        		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	  }	        	  
	          }
	          else
	          {
	        	  // Mode 0 (neither bit set) measures like an ordinary ImageView.
	        	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	          }
          }else{
        	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
	  }
	}
