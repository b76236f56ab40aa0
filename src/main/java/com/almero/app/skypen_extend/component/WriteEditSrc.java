/*
 * Holds one handwriting item: an image byte array plus position, canvas and cursor coordinates. It
 * turns that item into a line-based text record and back. saveFileDataToTextData_1 writes the
 * bytes to HandWriteInfo.data and returns lines of the form "key value", putting the file path on
 * the line after key 1. saveTextData_1ToFileData reads such lines back, so both methods must agree
 * on the key numbers and on that path line.
 */
package com.almero.app.skypen_extend.component;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class WriteEditSrc implements Serializable {

	private static final long serialVersionUID = 8141228664777149619L;
	
	/**
	 * Keys written as the first word of each record line and matched by the switch when loading.
	 */
	private final static int HANDWRITE_INFO_mImgByte   = 1;
	private final static int HANDWRITE_INFO_Pos_X      = 2;
	private final static int HANDWRITE_INFO_Pos_Y      = 3;
	private final static int HANDWRITE_INFO_Canvas_X   = 4;
	private final static int HANDWRITE_INFO_Canvas_Y   = 5;
	private final static int HANDWRITE_INFO_Cursor_X   = 6;
	private final static int HANDWRITE_INFO_Cursor_Y   = 7;

	public byte[] mImgByte;
	public int Pos_X;
	public int Pos_Y;
	public int Canvas_X;
	public int Canvas_Y;
	public int Cursor_X;
	public int Cursor_Y;
	
	public String saveFileDataToTextData_1(String filepath) {
		String z = "";

		// HandWriteInfo.data
		if(mImgByte != null)
		{
			z += HANDWRITE_INFO_mImgByte + " " + 1 + "\n";
			
			// The directory string is joined directly to the name, so it must end with a
			// separator: "dir/" gives "dir/HandWriteInfo.data".
			String file_name = filepath + "HandWriteInfo.data";
			File file = new File(file_name);
			FileOutputStream fos = null;
			try {
				if(!file.exists())
				{
					file.createNewFile();
				}
				fos = new FileOutputStream(file);
				fos.write(mImgByte);
				fos.flush();
			} catch (Exception e) {
				// A failed write is only printed; the returned text still names the file.
				e.printStackTrace();
			} finally{
				if(fos != null)
					try {
						fos.close();
						fos = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			
			z += file_name + "\n";
		}

		// Pos_X --
		z += HANDWRITE_INFO_Pos_X + " " + Pos_X + "\n";

		// Pos_Y --
		z += HANDWRITE_INFO_Pos_Y + " " + Pos_Y + "\n"; 

		// Canvas_X --
		z += HANDWRITE_INFO_Canvas_X + " " + Canvas_X + "\n";

		// Canvas_Y --
		z += HANDWRITE_INFO_Canvas_Y + " " + Canvas_Y + "\n";

		// Cursor_X --
		z += HANDWRITE_INFO_Cursor_X + " " + Cursor_X + "\n";

		// Cursor_Y --
		z += HANDWRITE_INFO_Cursor_Y + " " + Cursor_Y + "\n";

		return z;
	}

	/**
	 * Each entry must be a String whose first word is an integer key; a non-number throws
	 * NumberFormatException, and keys with no case are skipped.
	 */
	public void saveTextData_1ToFileData(String filepath, Object[] lineslist) {

		for (int i = 0; i < lineslist.length; i++) {
			String line = (String) lineslist[i];
			String[] words = line.split(" ");
			int index = Integer.parseInt(words[0]);

			switch (index) {
			case HANDWRITE_INFO_mImgByte:
			{
				// Key 1 uses the following entry as the file path, and the loop skips over it so
				// it is not parsed as a key.
				i += 1;
				String pathName = (String) lineslist[i];
				File file = new File(pathName);
				FileInputStream fin = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					fin = new FileInputStream(file);

					// The array is sized from available() and filled by a single read; an empty
					// file leaves mImgByte unchanged.
					int size = fin.available();

					if (size != 0) {
						this.mImgByte = new byte[size];
						int count = fin.read(this.mImgByte);
						if (count > 0) {
							baos.write(this.mImgByte, 0, size);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					try {
						if(fin != null)
							fin.close();
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;

			case HANDWRITE_INFO_Pos_X:
				this.Pos_X = Integer.parseInt(words[1]);
				break;

			case HANDWRITE_INFO_Pos_Y:
				this.Pos_Y = Integer.parseInt(words[1]);
				break;

			case HANDWRITE_INFO_Canvas_X:
				this.Canvas_X = Integer.parseInt(words[1]);
				break;

			case HANDWRITE_INFO_Canvas_Y:
				this.Canvas_Y = Integer.parseInt(words[1]);
				break;

			case HANDWRITE_INFO_Cursor_X:
				this.Cursor_X = Integer.parseInt(words[1]);
				break;

			case HANDWRITE_INFO_Cursor_Y:
				this.Cursor_Y = Integer.parseInt(words[1]);
				break;

			}
		}
	}
}
