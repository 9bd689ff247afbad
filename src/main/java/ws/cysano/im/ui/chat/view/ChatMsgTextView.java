/*
 * A TextView that draws its text itself, one character at a time, without calling TextView's
 * drawing. Lines wrap at textShowWidth, and a run of ASCII letters moves whole to the next line
 * when it would not fit. A backslash followed by a five-character code found in SmileyManager is
 * drawn as a scaled face bitmap. Characters inside search match ranges use the search colour.
 * Callers set the wrap width, face width, screen height, colour type and optional search data
 * through the setters before drawing.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.ui.chat.date.ScreenScale;
import ws.cysano.im.ui.chat.date.SmileyManager;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatMsgTextView extends TextView {
	private Paint paint = null;
	/**
	 * Taken from ScreenScale.emojiSize and used both as the paint's text size and as the per-line
	 * baseline step.
	 */
	public float textSize;
	private int faceWidthHeight;
	private String text = "";
	private float textShowWidth;
	private int screenHeight;
	private Context context;
	/**
	 * Start indices of search matches. Together with searchLength, each one marks the range
	 * [index, index+searchLength) to highlight.
	 */
	private ArrayList<Integer> searchIndexList;
	private String searchContent;
	private int searchLength;
	
	/**
	 * 1 means a sent message, anything else a received one. It is reapplied per character because
	 * search highlighting changes the paint colour.
	 */
	private int colorType; 
	
	public ChatMsgTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = this.getPaint();
		paint.setAntiAlias(true);
		
		textSize = ScreenScale.emojiSize;
		Logger.debug("ChatMsgTextView", "TEXT_SIZE = " + textSize);
		paint.setTextSize(textSize);
		faceWidthHeight = this.getResources().getDimensionPixelSize(R.dimen.chat_face_width_height);
	}
	
	public void setPaintColor(int colorType) {
		this.colorType = colorType;
		// 1: sent message
		if (1 == colorType) {
			int color = this.getResources().getColor(R.color.chat_item_send_text);
			paint.setColor(color);
		} else {
			int color = this.getResources().getColor(R.color.chat_item_receive_text);
			paint.setColor(color);
		}
	}
	
	private void setPaintColorForSearch(int colorType) {
		if (1 == colorType) {
			int color = this.getResources().getColor(R.color.chat_item_send_search_text);
			paint.setColor(color);
		} else {
			int color = this.getResources().getColor(R.color.chat_item_receive_search_text);
			paint.setColor(color);
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		text = this.getText().toString();

		if (text != null) {
			char[] textChar = text.toCharArray();
			float x = 0;
			int line = 0;
			int startIndex = 0;
			float singleCharWidth = 0;
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < textChar.length; i++) {

				// At the start of a letter run, the remaining letters are measured. With width
				// 200, x 150, a first letter of 10 and the rest totalling 35, 200-(10+35+150)=5 is
				// less than 10, so x resets and the word starts a new line.
				if (ScreenScale.isAsciiLetter(textChar[i]) && (i > startIndex || i == 0)) {

					singleCharWidth = paint.measureText(textChar, i, 1);

					float textStringWidth = 0;
					for (int j = i + 1; j < textChar.length; j++) {
						if (ScreenScale.isSpaceOrPunctuation(textChar[j])) {
							startIndex = j;
							break;
						}

						if (!ScreenScale.isAsciiLetter(textChar[j])) {
							startIndex = j;
							break;
						}

						float charWidth = paint.measureText(textChar, j, 1);

						textStringWidth += charWidth;

						if ((textShowWidth - (singleCharWidth + textStringWidth + x)) < singleCharWidth) {
							x = 0;
							buffer.append('\n');
							line = (i == 0 ? line : line + 1);

							// skip to the end of the word that no longer fits
							startIndex = j;
							for (int z = j + 1; z < textChar.length; z++) {
								if (ScreenScale.isSpaceOrPunctuation(textChar[z])) {
									startIndex = z;
									break;
								}
								if (!ScreenScale.isAsciiLetter(textChar[z])) {
									startIndex = z;
									break;
								}

								if (z == textChar.length - 1) {
									startIndex = textChar.length;
								}
							}

							break;
						}
						startIndex = j;
					}
				}

				int facerId = 0;
				boolean effectiveFace = false;
				// Requires five characters after the backslash. When the code is known, its
				// drawable id is looked up and the character is drawn as a face.
				if (textChar[i] == '\\' && (i + 5) < textChar.length) {
					StringBuffer buffer1 = new StringBuffer();
					buffer1.append(textChar[i + 1]).append(textChar[i + 2]).append(textChar[i + 3]).append(
							textChar[i + 4]).append(textChar[i + 5]);
					effectiveFace = false;
					for (String code : SmileyManager.faceCodesPlain) {
						if (code.equals(buffer1.toString())) {
							effectiveFace = true;
							break;
						}
					}

					if (effectiveFace) {
						String faceCode = "\\" + buffer1.toString();
						if (faceCode != null &&
								SmileyManager.faceCodeToDrawable.containsKey(faceCode)) {
							facerId = SmileyManager.faceCodeToDrawable.get(faceCode);
						}
					}
				}

				float charWidth;
				if (effectiveFace) {
					// A face advances x by the width set through setCharWidthByScreenWidth, not by
					// measured glyph width.
					charWidth = charWidthByScreenWidth;
				} else {
					charWidth = paint.measureText(textChar, i, 1);
				}

				if (textChar[i] == '\n') {
					x = 0;
					line++;
					continue;
				}

				// A character that does not fit in the remaining width goes to the next line.
				if (textShowWidth - x < charWidth) {
					x = 0;
					line++;
				}

				// The first line starts one scaled unit down, and each later line adds nine units.
				// The text baseline is then top+(line+1)*textSize.
				float top;
				if (line == 0) {
					top = ScreenScale.scaleWidth(1, screenHeight);
				} else {
					top = ScreenScale.scaleWidth(9, screenHeight) * line + ScreenScale.scaleWidth(1, screenHeight);
				}

				// The face is decoded and scaled on each draw and placed one textSize above the
				// text baseline. i then skips the five code characters.
				if (effectiveFace) {
					Bitmap faceBitmap = BitmapFactory.decodeResource(context.getResources(),
							facerId);
					Bitmap newBitmap = Bitmap.createScaledBitmap(faceBitmap, faceWidthHeight, faceWidthHeight, true);
					canvas.drawBitmap(newBitmap, x, top + line * textSize, paint);

					i = i + 5;
				} else {

					if (null != searchIndexList) {
						boolean isSearchContent = false;
						for (Integer index1 : searchIndexList) {
							// A character is highlighted when it falls inside any match range.
							if (i >= index1 && i < index1 + searchLength) {
								isSearchContent = true;
								break;
							} else {
								isSearchContent = false;
							}
						}

						if (isSearchContent) {
							setPaintColorForSearch(colorType);
							canvas.drawText(textChar, i, 1, x, top + (line + 1)
									* textSize, paint);
						} else {
							setPaintColor(colorType);
							canvas.drawText(textChar, i, 1, x, top + (line + 1)
									* textSize, paint);
						}
					} else {
						setPaintColor(colorType);
						canvas.drawText(textChar, i, 1, x, top + (line + 1)
								* textSize, paint);
					}
				}

				x += charWidth;
			}

		}
	}

	public void setTextShowWidth(int textShowWidth) {
		this.textShowWidth = textShowWidth;
	}


	/**
	 * Sets the view height directly, since measuring does not account for this custom drawing.
	 */
	public void setTextShowHeight(int textShowHeight) {
		this.setHeight(textShowHeight);
	}
	
	private float charWidthByScreenWidth;
	
	public void setCharWidthByScreenWidth(float charWidthByScreenWidth) {
		this.charWidthByScreenWidth = charWidthByScreenWidth;
	}
	
	public void setScreenHeight(int height) {
		this.screenHeight = height;
	}
	
	public void setSearchIndexList(ArrayList<Integer> searchIndexList) {
		this.searchIndexList = searchIndexList;
	}
	
	/**
	 * Stores the length that defines each highlighted range, so it is set along with
	 * setSearchIndexList.
	 */
	public void setSearchContent(String searchContent) {
		this.searchContent = searchContent;
		this.searchLength = searchContent.length();
	}
	
}
