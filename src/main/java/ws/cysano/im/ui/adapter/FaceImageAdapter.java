/*
 * Builds one page of emoticon cells whose clicks edit a chat input field. The constructor inflates
 * one cell per key up front, sets its image from SmileyManager's drawable tables and attaches a
 * click handler; getView only hands back these prebuilt cells. A key containing "delete" acts as
 * backspace: it removes a whole six-character face code when one ends at the cursor, and otherwise
 * removes one character. Any other key is inserted at the cursor, after which the whole text is
 * rebuilt with image spans by convertFaceCodesToSpans.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.chat.date.SmileyManager;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.privatecall.R;

public class FaceImageAdapter extends BaseAdapter {
	private static final String TAG=FaceImageAdapter.class.getSimpleName();

	private RelativeLayout [] faceLayouts;
	private ImageView [] faceImages;
	private Context context;
	private View [] faceViews;
	private String [] faceKeys;
	private SmileyManager faceManager;
	private EditText editText;



	private int width;
	private int height;
	private int columns;
	private float ratio;

	public  FaceImageAdapter(Context context,EditText editText,String[] textMessage,int width,int height,int columns) {

		this.context = context;
		this.editText = editText;
		faceKeys =textMessage;
		SmileyManager.init(context);
		faceManager=SmileyManager.getInstance();
		this.width = width;
		this.height=height;
		// Example: a height of 1280 gives round(4.8) = 5, so ratio is 50 and relativeHeight below
		// is 50/800 × 1280 = 80; with a width of 720, relativeWidth is (int)110.7 − 2 = 108. Both
		// sizes are only logged.
		ratio=55-Math.round((height-800)/100f);

		this.columns=columns;
		faceViews = new View[faceKeys.length];
		faceLayouts = new RelativeLayout[faceKeys.length];
		faceImages = new ImageView[faceKeys.length];

		int relativeWidth = (int) (width / 6.5) - 2;
		int relativeHeight = (int) ((ratio / 800) * height);
		Log.i("ImageFaceAdapter", "relativeWidth = " + relativeWidth + " relativeHeight = " + relativeHeight + " sHeight = " + height);

		int facePageSize = faceKeys.length;
		for (int i = 0; i < faceKeys.length; i++) {
			final String faceKey = faceKeys[i];

			faceViews[i] = LayoutInflater.from(this.context).inflate(R.layout.chat_face_image, null);
			faceLayouts[i] = (RelativeLayout) faceViews[i].findViewById(R.id.face_relativelayout);
			faceImages[i] = (ImageView) faceViews[i].findViewById(R.id.face_imageview);
			// An empty key still gets an inflated cell, so grid positions stay aligned, but it
			// gets no image and no click handler.
			if("".equals(faceKey)){
				continue;

			}

			// The page size picks the table: a page of smallFacePageSize keys reads faceLayoutIds,
			// and any other size reads faceLayoutIdsWithGaps. In both cases the index is pageSize
			// × columns + i, e.g. a page size of 20 with columns 2 starts at entry 40.
			if (ChatTabPanel.smallFacePageSize == facePageSize) {
				faceImages[i].setImageResource(SmileyManager.faceLayoutIds[ChatTabPanel.smallFacePageSize * columns + i]);
			} else {
				faceImages[i].setImageResource(SmileyManager.faceLayoutIdsWithGaps[ChatTabPanel.largeFacePageSize * columns + i]);
			}

			faceLayouts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//点击退格键
					if(faceKey.contains("delete")){
						int index=editText.getSelectionStart();
						Editable editable=editText.getText();
						boolean isFacecode = false;
						// The six characters before the cursor are compared with every known face
						// code. With fewer than six characters before the cursor the check is
						// skipped, and backspace removes one character.
						if(index-6>=0){
							String temp = editable.subSequence(index-6,index).toString();
							for(String facecode:SmileyManager.faceCodes){
								if(temp.equals(facecode)){
									isFacecode =true;
									break;
								}

							}
						}

						// A cursor at 0 leaves nothing to delete; a negative start also falls
						// through here.
						if(index>0) {
							//是否是最后输入的表情
							if(isFacecode){
								// 点击退格键,删除6个字符
								editable.delete(index-6, index);//delete 为左闭右开
							}else{
								// 点击退格键,删除一个字符
								editable.delete(index-1,index);
							}
						}

					}else{
						Editable editable= editText.getEditableText();
						int index=editText.getSelectionStart();

						// Insertion only proceeds when the cursor lies within the text. After
						// setText the cursor is placed six past the old position, matching the
						// six-character length of a face code.
						if(index>=0&&index <=editable.length()) {

							editText.getText().insert(index,faceKey);
							// 把字符串里面的表情编码转换成表情图片
							editText.setText(convertFaceCodesToSpans(editText.getText().toString()));
							editText.setSelection(index+6);
							editText.invalidate();
						}

					}

				}
			});

		}

	}

	@Override
	public int getCount() {
		return faceKeys.length;
	}

	@Override
	public Object getItem(int index) {
		return faceKeys[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
	{
		return  (paramView == null) ? faceViews[paramInt] : paramView;
	}

	/**
	 * Finds each occurrence of the prefix, takes the six characters starting there and, if
	 * SmileyManager maps that code to a drawable, covers them with a bottom-aligned ImageSpan. The
	 * scan resumes after those six characters whether or not a code matched; e.g. a code starting
	 * at index 2 is spanned over 2 to 8. A prefix too close to the end makes substring throw,
	 * which ends the scan with the spans found so far.
	 */
	private SpannableString convertFaceCodesToSpans(String text){

		int startCode=0;
		int endCode=0;
		int startIndex =0;
		String faceCode="";
		int resDrawable;
		final String faceCodePrefix="\\ue";

		SpannableString spannableString = new SpannableString(text);
		while (startIndex<text.length()){
			startCode = text.indexOf(faceCodePrefix,startIndex);
			endCode = startCode + 6;
			if(startCode==-1||endCode==-1){
				break;
			}
			try{
				faceCode = text.substring(startCode, endCode);
				if(faceCode!=null&&SmileyManager.faceCodeToDrawable.containsKey(faceCode)){
					resDrawable=SmileyManager.faceCodeToDrawable.get(faceCode);
					spannableString.setSpan(new ImageSpan(context,resDrawable,ImageSpan.ALIGN_BOTTOM),startCode,endCode,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}catch(Exception e){
				break;
			}
			startIndex = endCode ;

		}
		return spannableString;
	}
}
