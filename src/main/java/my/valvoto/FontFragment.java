/*
 * Shows one pager page for one font: a preview image, first/prev/next/end navigation, and controls
 * that either apply the font at once or download, install, apply or reset it. Pages 1 to 13 apply
 * straight away by setting MainActivity.pendingFontChange and finishing the activity. Later pages
 * need a local font file whose path is kept in shared preferences under "font-" plus the key.
 * downloadFont fetches a base64 descriptor, downloads a font or zip through downloadUrl and
 * writeResponseToFile, extracts it with unzipFont, checks it with Typeface, then calls applyFont.
 * The background thread posts every UI change through runOnUiThread.
 */
package my.valvoto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontFragment extends Fragment {
	/**
	 * Host activity, cast in onCreateView; its pager and pagerAdapter drive the navigation
	 * buttons.
	 */
	FontActivity activity;
	View rootView;
	/**
	 * Zero-based page index and total page count, both set by setPageInfo; updatePage reads them.
	 */
	int position;
	int pageCount;
	TextView fontName;
	Button guideButton;
	Button applyButton;
	/**
	 * Install failures since the last success. It is reset on success and whenever the report
	 * dialog appears, so every second consecutive failure shows a report: fail (1, toast only),
	 * fail (2, report, back to 0).
	 */
	int errorCount;
	/**
	 * Detail for the error report, cleared at the start of each downloadUrl call and filled on
	 * failure; unzip and format failures overwrite it.
	 */
	String errorMessage;

	/**
	 * Must run before onCreateView, because updatePage uses both values to choose buttons, preview
	 * and font name.
	 */
	void setPageInfo(int position, int count) {
		this.position=position;
		this.pageCount=count;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host is any other activity type.
		activity=(FontActivity)getActivity();
		rootView = inflater.inflate(R.layout.fontfragment, container, false);
		fontName=rootView.findViewById(R.id.fontname);
		applyButton=rootView.findViewById(R.id.apply);
		guideButton=rootView.findViewById(R.id.guide);
		// Runs after the views are looked up, because updatePage uses rootView, fontName and both
		// buttons.
		updatePage();
		return rootView;
	}
	
	/**
	 * Copies the current zip entry, from the stream's position to the end of that entry, into
	 * outputDir and returns the new file. The caller must already have positioned the stream with
	 * getNextEntry.
	 */
	private static File extractEntry(ZipInputStream zipInputStream, File outputDir, String name) throws IOException {
	    int start = name.lastIndexOf(File.separatorChar);
	    // Only a separator after index 0 is stripped. "fonts/Foo.ttf" becomes "Foo.ttf", but a
	    // name that starts with the separator keeps it.
	    if (start > 0) {
            name = name.substring(start + 1);
	    }
	    // Now 'name' is just the file's name: "Foo.txt".
	    final File outputFile = new File(outputDir, name);
	    outputFile.getParentFile().mkdirs();
	    byte[] buffer = new byte[8192];
	    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
	    try {
	        int len;
	        while ((len = zipInputStream.read(buffer)) != -1) {
	            fileOutputStream.write(buffer, 0, len);
	        }
	    } finally {
	        fileOutputStream.close();
	    }
	    return outputFile;
	}
	
	/**
	 * Wires this page's controls from position and pageCount. With pageCount 32 and position 31,
	 * next and end are hidden; with position 0, first and prev are hidden.
	 */
	void updatePage() {
		if(position+1>=pageCount) {
			rootView.findViewById(R.id.next).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.end).setVisibility(View.INVISIBLE);
		} else {
			rootView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(position+1);
				}
			});
			rootView.findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(activity.pagerAdapter.getCount()-1);
				}
			});
		}
		if(position<=0) {
			rootView.findViewById(R.id.first).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		} else {
			rootView.findViewById(R.id.first).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(0);
				}
			});
			rootView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.pager.setCurrentItem(position-1);
				}
			});
		}
		int previewId=0;
		// Preview is chosen by the one-based page number, so position 2 gives case 3; any page
		// outside 1 to 32 falls back to the serif image.
		switch (position+1) {
		case 1: previewId=R.drawable.serif;
			break;
		case 2: previewId=R.drawable.sanserif;
			break;
		case 3: previewId=R.drawable.dsdigital;
			break;
		case 4: previewId=R.drawable.ldmusic;
			break;
		case 5: previewId=R.drawable.gismonda;
			break;
		case 6: previewId=R.drawable.exo20;
			break;
		case 7: previewId=R.drawable.yesteryear;
			break;
		case 8: previewId=R.drawable.shrikhand;
			break;
		case 9: previewId=R.drawable.linear_beam;
			break;
		case 10: previewId=R.drawable.aramis;
			break;
		case 11: previewId=R.drawable.brush_stroke;
			break;
		case 12: previewId=R.drawable.newrocker;
			break;
		case 13: previewId=R.drawable.stalemate;
			break;
		case 14: previewId=R.drawable.bernadette_rough;
			break;
		case 15: previewId=R.drawable.bradleygratis;
			break;
		case 16: previewId=R.drawable.cash_current;
			break;
		case 17: previewId=R.drawable.doctrin;
			break;
		case 18: previewId=R.drawable.hb_sketch;
			break;
		case 19: previewId=R.drawable.janda_apple;
			break;
		case 20: previewId=R.drawable.janda_elegant;
			break;
		case 21: previewId=R.drawable.marcelle;
			break;
		case 22: previewId=R.drawable.rightchalk;
			break;
		case 23: previewId=R.drawable.santelia_line;
			break;
		case 24: previewId=R.drawable.gloss_bloom;
			break;
		case 25: previewId=R.drawable.lhf_wade;
			break;
		case 26: previewId=R.drawable.phoenix_arise;
			break;
		case 27: previewId=R.drawable.macao;
			break;
		case 28: previewId=R.drawable.alien_encounter;
			break;
		case 29: previewId=R.drawable.helvatica;
			break;
		case 30: previewId=R.drawable.vector_battle;
			break;
		case 31: previewId=R.drawable.nanumbarunpenr;
			break;
		case 32: previewId=R.drawable.nanumbrush;
			break;
		default: previewId=R.drawable.serif;
			break;
		}
		((ImageView)rootView.findViewById(R.id.preview)).setImageResource(previewId);
		String[] fonts=activity.getResources().getStringArray(R.array.font);
		// Scales long names horizontally so they fit: a name of 18 characters gets 0.9, one of 21
		// or more gets 0.8. The font array must have an entry at position.
		if(fonts[position].length()>20) {
			fontName.setTextScaleX(0.8f);
		
		} else {
			if(fonts[position].length()>15) {
				fontName.setTextScaleX(0.9f);
			} else {
				fontName.setTextScaleX(1.0f);
			}
		}
		fontName.setText(fonts[position]);
		final String[] values=activity.getResources().getStringArray(R.array.fontValues);
		// Positions 0 to 12 apply with no file. For example, position 2 sets "3:" followed by
		// values[2].
		if(position+1<14) {
			applyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.pendingFontChange=(position+1)+":"+values[position];
					activity.finish();
				}
			});
		} else {
			final SharedPreferences preferences=activity.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
			// The key is the text before the first ':' of the value; applyFont and the reset use
			// the same "font-" plus key preference.
			final String key=values[position].split(":")[0];
			final String savedPath=preferences.getString("font-"+key,null);
			// A stored path counts only if the file still exists, so a deleted file sends the page
			// back to the install state.
			if(savedPath!=null && new File(savedPath).exists()) {
				guideButton.setVisibility(View.VISIBLE);
				guideButton.setText(R.string.reset);
				guideButton.setOnClickListener(new ResetClickListener(this,preferences,key,savedPath,values));
				applyButton.setVisibility(View.VISIBLE);
				applyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						applyFont(savedPath,values[position],preferences);
					}
				});
			} else {
				guideButton.setVisibility(View.VISIBLE);
				guideButton.setText(R.string.install);
				guideButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Skips the dialog when the activity is already finishing.
						if(activity.isFinishing()) {
							return;
						}
						showInstallDialog(key,values[position],preferences);
					}
				});
				applyButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The neutral button opens an info page in a browser; the positive button hands key, value and
	 * preferences to InstallClickListener.
	 */
	final void showInstallDialog(final String key, final String value, final SharedPreferences preferences) {
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity).setTitle(R.string.fontinstall).setMessage(R.string.downloadwarn).setNeutralButton(R.string.fontinfo,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://fontguide.example/info"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			}).setPositiveButton(R.string.install2, new InstallClickListener(this,key,value,preferences)));
	}
	
	final void downloadFont(final String key, final String value, final SharedPreferences preferences) {
		// A one-element array lets the inner Runnable and writeResponseToFile share the cancel
		// flag, which is checked before each chunk is written.
		final boolean cancelFlag[]=new boolean[1];
		cancelFlag[0]=false;
		// The button label shows each stage in turn: findurl, then download, then installing.
		// Staying disabled blocks a second start.
		guideButton.setText(R.string.findurl);
		guideButton.setEnabled(false);
		final NumberProgressBar progressBar=rootView.findViewById(R.id.bar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(99);
		MainActivity.runInBackground(new Runnable() {
			public void run() {
				try {
					String text=PrefActivity.fetchText(activity, "/fonts/"+key);
					// first entry is the download URL, an optional second one the font's entry name inside a zip
					final String urls[]=ValvoToUtils.decodeBase64(text).split(";");
					activity.runOnUiThread(new Runnable() {
						public void run() {
							guideButton.setText(R.string.download);
						}
					});
					File fontFile;
					// A URL whose text after the last '.' is otf or ttf in any case, such as one
					// ending "Font.TTF", is saved directly; anything else is handled as a zip.
					int dotPos=urls[0].lastIndexOf('.');
					if(dotPos>0) {
						String ext=urls[0].substring(dotPos+1).toLowerCase();
						if(ext.equals("otf")||ext.equals("ttf")) {
							// The direct download is stored in the private font directory, named
							// after the key with no extension.
							fontFile=new File(requireContext().getDir("font",Context.MODE_PRIVATE),key);
							if(!downloadUrl(urls[0],fontFile,cancelFlag,progressBar)) {
								// errorCount changes on this worker thread, and the posted
								// Runnable reads it later on the UI thread.
								errorCount++;
								activity.runOnUiThread(new Runnable() {
									public void run() {
										progressBar.setVisibility(View.GONE);
										Toast.makeText(activity, R.string.downloaderror, Toast.LENGTH_SHORT).show();
										guideButton.setEnabled(true);
										guideButton.setText(R.string.install);
										if(errorCount>1) {
											errorCount=0;
											ValvoToUtils.showErrorReportDialog(activity,errorMessage,R.string.errormail_title);
										}
									}
								});
								return;
							}
							errorCount=0;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setVisibility(View.GONE);
									Toast.makeText(activity, R.string.installed, Toast.LENGTH_SHORT).show();
									guideButton.setEnabled(true);
									guideButton.setVisibility(View.GONE);
								}
							});
							// applyFont saves the path and finishes the activity, so nothing below
							// runs for a direct font.
							applyFont(fontFile.getAbsolutePath(),value,preferences);
							return;
						}
					}
					File fontDir=requireContext().getDir("font",Context.MODE_PRIVATE);
					// The temporary zip gets a time-based name in the same font directory and is
					// deleted only after a successful extraction.
					File tempPath=new File(fontDir,"tmp-"+System.currentTimeMillis()+".zip");
					if(!downloadUrl(urls[0],tempPath,cancelFlag,progressBar)) {
						errorCount++;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(activity, R.string.downloaderror, Toast.LENGTH_SHORT).show();
								guideButton.setEnabled(true);
								guideButton.setText(R.string.install);
								if(errorCount>1) {
									errorCount=0;
									ValvoToUtils.showErrorReportDialog(activity,errorMessage,R.string.errormail_title);
								}
							}
						});
						return;
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
							guideButton.setText(R.string.installing);
						}
					});
					fontFile=null;
					// With an entry name, only that exact entry is extracted; without one, the
					// first .ttf or .otf entry is used.
					if(urls.length>1) {
						fontFile=unzipFont(tempPath, fontDir,urls[1]);
					} else {
						fontFile=unzipFont(tempPath, fontDir,null);
					}
					if(fontFile!=null) {
						tempPath.delete();
					} else {
						errorCount++;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(activity, R.string.downloaderror, Toast.LENGTH_SHORT).show();
								guideButton.setEnabled(true);
								guideButton.setText(R.string.install);
								if(errorCount>1) {
									errorCount=0;
									errorMessage="url="+urls[0]+",unzip error";
									ValvoToUtils.showErrorReportDialog(activity,errorMessage,R.string.errormail_title);
								}
							}
						});
						return;
					}
					try {
						// The file is loaded once only to check that it parses as a font; a
						// failure is reported as a format error with its stack trace.
						Typeface.createFromFile(fontFile);
					} catch(Exception e) {
						errorCount++;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progressBar.setVisibility(View.GONE);
								Toast.makeText(activity, R.string.downloaderror, Toast.LENGTH_SHORT).show();
								guideButton.setEnabled(true);
								guideButton.setText(R.string.install);
								if(errorCount>1) {
									errorCount=0;
									errorMessage="url="+urls[0]+",format error:"+ValvoToUtils.stackTraceToString(e);
									ValvoToUtils.showErrorReportDialog(activity,errorMessage,R.string.errormail_title);
								}
							}
						});
						return;
					}
					errorCount=0;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.installed, Toast.LENGTH_SHORT).show();
							guideButton.setEnabled(true);
							guideButton.setVisibility(View.GONE);
						}
					});
					applyFont(fontFile.getAbsolutePath(),value,preferences);
				} catch(Exception e) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
							Toast.makeText(activity, R.string.downloaderror, Toast.LENGTH_SHORT).show();
							guideButton.setEnabled(true);
							guideButton.setText(R.string.install);
						}
					});
				} finally {
					// Runs on every exit path, including the early returns above, and removes this
					// Runnable from MainActivity.pool.
					MainActivity.pool.remove(this);
				}
			}
		});
	}

	/**
	 * Returns true once a 2xx body has been written to targetFile. It follows one 301, 302 or 303
	 * redirect, passing the Set-Cookie value back as Cookie. Any other outcome returns false with
	 * errorMessage set. For example, a 302 followed by a 404 gives a message with both URLs and
	 * the second code.
	 */
	boolean downloadUrl(String url, File targetFile, final boolean cancelFlag[], final NumberProgressBar pb) {
		errorMessage=null;
		int responseCode=0;
		try {
			HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
			try {
				con.setConnectTimeout(5000);
				con.setReadTimeout(20000);
				responseCode=con.getResponseCode();
				if(responseCode/100==2) {
					writeResponseToFile(con,targetFile,cancelFlag,pb);
				} else {
					if(responseCode==302||responseCode==301||responseCode==303) {
						String location=con.getHeaderField("Location");
						String cookies=con.getHeaderField("Set-Cookie");
						con.disconnect();
						con=(HttpURLConnection)new URL(location).openConnection();
						con.setRequestProperty("Cookie", cookies);
						con.setConnectTimeout(5000);
						con.setReadTimeout(20000);
						// A second redirect is not followed: its 3xx code fails this 2xx test.
						if(con.getResponseCode()/100==2) {
							writeResponseToFile(con,targetFile,cancelFlag,pb);
						} else {
							errorMessage="url="+url+"\nurl2="+location+"\nresponse code:"+con.getResponseCode();
							return false;
						}
					} else {
						errorMessage="url="+url+"\nresponse code:"+responseCode;
						return false;
					}
				}
				return true;
			} catch(Exception e) {
				errorMessage="url="+url+"\nexception:"+ValvoToUtils.stackTraceToString(e);
				return false;
			} finally {
				if(con!=null) {
					con.disconnect();
				}
			}
		} catch(Exception e) {
			// Catches failures before the inner try, such as a malformed URL or openConnection
			// throwing.
			errorMessage="url="+url+"\nexception:"+ValvoToUtils.stackTraceToString(e);
			return false;
		}
	}

	/**
	 * A zero Content-Length throws before the file is created, so the download fails.
	 */
	private void writeResponseToFile(HttpURLConnection con, File targetFile, final boolean cancelFlag[], final NumberProgressBar pb) throws IOException {
		// Also used as the divisor for the progress percentage.
		final int lengthOfFile=con.getContentLength();
		if(lengthOfFile==0) {
			throw new IOException("empty response");
		}
		InputStream is=(InputStream)con.getContent();
		FileOutputStream os=null;
		try {
			os=new FileOutputStream(targetFile);
			byte data[]=new byte[4096];
			int bytesRead=0;
			int bytesDownloaded=0;
			final int progress[]=new int[1];
			final Runnable progressRunnable=new Runnable() {
				public void run() {
					if(!activity.isFinishing()) {
						// Long arithmetic keeps bytes*100 from overflowing int on large files. For
						// example, 512000 of 1024000 bytes gives 50.
						pb.setProgress((int)(progress[0]*100L/lengthOfFile));
					}
				}
			};
			while((bytesRead=is.read(data))>0) {
				// Cancelling closes and deletes the partial file but returns normally.
				if(cancelFlag[0]) {
					try {
						os.close();
					} catch(Exception e) {}
					targetFile.delete();
					return;
				}
				os.write(data,0,bytesRead);
				bytesDownloaded+=bytesRead;
				progress[0]=bytesDownloaded;
				// The same Runnable is posted for each chunk and reads the shared progress slot
				// when it runs, so it can show a later byte count than the one at posting time.
				activity.runOnUiThread(progressRunnable);
			}
			os.flush();
			os.close();
			is.close();
		} catch(Exception e) {
			// On any error, the partial file is closed and deleted, and the download fails.
			if(os!=null) {
				try {
					os.close();
				} catch(Exception e1) {}
				targetFile.delete();
			}
			throw e;
		}
	}

	/**
	 * Scans entries in archive order, skips directories, extracts the first match, and returns
	 * null if nothing matches. With no fileName, the lowercased name is used for output, so
	 * "Fonts/MyFont.TTF" becomes "myfont.ttf". A given fileName must equal the full entry path
	 * exactly, case included.
	 */
	public static File unzipFont(File zipFilePath, File destDirectory,String fileName) throws IOException {
		ZipInputStream zipInputStream=new ZipInputStream(new FileInputStream(zipFilePath));
		try {
			ZipEntry entry;
			while((entry=zipInputStream.getNextEntry())!=null) {
				if(entry.isDirectory()) {
					continue;
				}
				if(fileName==null) {
					String lowercase=entry.getName().toLowerCase();
					if(lowercase.endsWith(".ttf")||lowercase.endsWith(".otf")) {
						return extractEntry(zipInputStream,destDirectory,lowercase);
					}
				} else {
					if(fileName.equals(entry.getName())) {
						return extractEntry(zipInputStream,destDirectory,fileName);
					} 
				}
			}
		} finally {
			zipInputStream.close();
		}
		return null;
	}

	/**
	 * Stores the path under "font-" plus the text before the value's first ':', commits it
	 * synchronously, then records the one-based page and value and closes the activity.
	 */
	private void applyFont(String path, String value, SharedPreferences preferences) {
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("font-"+value.split(":")[0],path);
		editor.commit();
		MainActivity.pendingFontChange=(position+1)+":"+value;
		activity.finish();
	}
}
