/*
 * Loads a lyric file into a Lyric and feeds it to registered renders on a timer. setIsStop(false)
 * starts a Timer whose task asks the listener for the current time and calls updateByTime. That
 * method lets the listener see each time first and, unless the listener returns false, passes the
 * lyric and time to every render. The static checkLyric cuts sentences too wide for a view into
 * timed pieces. The lock on this object guards the render set, the lyric and the timer.
 */
package com.fenteria.lyric;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class LyricController {

	/**
	 * True only after setCurrentLyric parsed at least one sentence.
	 */
	private boolean mIsAvaliable = false;
	private Lyric mLyric;

	private final LyricControllerListener lyricControllerListener;
	private boolean isStop = true;
	private TimerTask timerTask;
	private Timer timer;
	private final Set<LyricRender> mRenders = new HashSet<LyricRender>();

	public LyricController(LyricControllerListener lyricControllerListener) {
		this.lyricControllerListener = lyricControllerListener;
	}

	public synchronized void addRender(LyricRender render) {
		mRenders.add(render);
	}

	/**
	 * The render is cleared before it is removed.
	 */
	public synchronized void removeRender(LyricRender render) {
		if (render != null) {
			render.rend(null);
		}
		mRenders.remove(render);
	}

	public synchronized void updateByTime(long currentTime) {
		if (lyricControllerListener != null) {
			// A false return ends this tick without touching the renders.
			if (!lyricControllerListener.onUpdateTime(currentTime)) {
				return;
			}
		}
		if (mRenders.size() == 0) {
			return;
		}
		// Each render gets the lyric and then the time; without an available lyric, all of them
		// are cleared.
		if (mLyric != null && isAvaliable()) {
			for (LyricRender render : mRenders) {
				render.rend(mLyric);
				render.setCurrentTime(currentTime);
			}
		} else {
			for (LyricRender render : mRenders) {
				render.rend(null);
			}
		}
	}

	public Lyric getCurrentLyric() {
		return mLyric;
	}

	public boolean isAvaliable() {
		return mIsAvaliable;
	}

	public synchronized boolean setCurrentLyric(File file) {
		// A missing file clears the renders and leaves mLyric as before but unavailable, so
		// updateByTime clears them too.
		mIsAvaliable = false;
		if (file == null || !file.exists()) {
			for (LyricRender render : mRenders) {
				render.rend(null);
			}
			return mIsAvaliable;
		}

		String path = file.getPath().toLowerCase();
		// The extension picks the parser: ksc or txt, trc, and anything else goes to the default
		// Parser. The test has no dot, so any path ending in those letters matches.
		if (path.endsWith("ksc") || path.endsWith("txt")) {
			ParserKsc parserKsc = new ParserKsc();
			mLyric = parserKsc.parseLyricFile(file);
		} else if (path.toLowerCase().endsWith("trc")) {
			ParserTrc parserTrc = new ParserTrc();
			mLyric = parserTrc.parseLyricFile(file);
		} else {
			Parser parser = new Parser();
			mLyric = parser.parseLyricFile(file);
		}

		if (mLyric != null) {
			if (mLyric.getSentences() != null && mLyric.getSentences().size() > 0) {
				mIsAvaliable = true;
			}
		}
		return mIsAvaliable;
	}

	/**
	 * isStop is written before the lock is taken, and each tick rechecks it under the lock, so a
	 * tick waiting when stop is requested does nothing. Starting while a timer exists does
	 * nothing.
	 */
	public void setIsStop(boolean isStop) {
		Log.i("nero", "setIsStop:" + isStop);
		this.isStop = isStop;
		synchronized (LyricController.this) {
			if (isStop) {
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			} else {
				if (timer == null) {
					timer = new Timer();
					timerTask = new TimerTask() {

						@Override
						public void run() {
							// Logs on the first tick and then every 101 ticks, as count runs from
							// 0 to 100 and wraps.
							if (count == 0) {
								Log.i("nero", "LyricController is running");

							}
							if (count == 100) {
								count = 0;
							} else {
								count++;
							}
							synchronized (LyricController.this) {
								if (!isStop) {
									long currentPosition = lyricControllerListener
											.onGetCurrentTime();
									// Negative times from the listener skip the tick.
									if (currentPosition >= 0) {
										updateByTime(currentPosition);
									}
								} else {
									if (timerTask != null) {
										timerTask.cancel();
										timerTask = null;
									}
								}
							}
						}

					};
					// The period is fixed when the timer starts: 1000 ms without a lyric, 75 ms
					// with one; loading a lyric later keeps the old period.
					if (mLyric == null) {
						timer.schedule(timerTask, 0, 1000);
					} else {
						timer.schedule(timerTask, 0, 75);
					}

				}
			}
		}
	}

	public interface LyricControllerListener {

		public long onGetCurrentTime();

		public boolean onUpdateTime(long currentTime);
	}

	private int count = 0;

	/**
	 * Rebuilds the lyric's sentence list for the view's width inside its padding. Sentences
	 * without words are dropped, and sentences that fit keep their object with a new index. Wider
	 * ones are cut into pieces that are filled while the running width stays under 90%, and a
	 * piece ends early after a word containing a space once it passes 75%. With a width of 1000
	 * and 200-px words, pieces hold four words: 800 is 0.8, and a fifth word makes 1.0. The
	 * original sentence's word list is emptied.
	 */
	public static void checkLyric(Lyric lyric, Paint paint, View view) {
		if (lyric == null) {
			return;
		}
		final float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		final List<Sentence> sentences = new ArrayList<Sentence>();
		final List<Sentence> allSentences = lyric.getSentences();
		for (final Sentence sentence : allSentences) {
			final List<Word> words = sentence.getWords();
			if (words == null || words.isEmpty()) {
				continue;
			}
			final float textWidth = paint.measureText(sentence.getContent());
			if (textWidth > width) {
				while (!words.isEmpty()) {
					// 重新组装
					final StringBuilder sb = new StringBuilder(32);
					final List<Word> currentWords = new ArrayList<Word>();
					int currentWidth = 0;

					while (!words.isEmpty()) {
						final Word word = words.get(0);
						currentWidth += paint.measureText(word.getContent());
						float currentPercent = currentWidth / width;
						if (currentPercent < 0.9f) {
							word.setIndex(currentWords.size());
							currentWords.add(word);
							sb.append(word.getContent());
							words.remove(0);
							if (word.getContent().contains(" ")
									&& currentPercent > 0.75f) {
								break;
							}
						} else {
							break;
						}
					}

					// A word reaching 90% on its own still gets its own piece, so the loop always
					// shrinks the list.
					if (currentWords.isEmpty()) {
						final Word word = words.remove(0);
						word.setIndex(currentWords.size());
						currentWords.add(word);
						sb.append(word.getContent());
					}

					final Word firstWord = currentWords.get(0);
					final Word lastWord = currentWords.get(currentWords.size() - 1);
					// A piece starts at the sentence start plus its first word's offset, and its
					// words are rebased to that: a sentence at 10000 with words at 500 and 1200
					// gives a piece at 10500 with words at 0 and 700.
					final long timestamp = firstWord.getTimestamp();
					final Sentence addSentence = new Sentence();
					addSentence.setContent(sb.toString());
					addSentence.setIndex(sentences.size());
					addSentence.setTimespan(lastWord.getTimeEnd()
							- timestamp);
					addSentence
							.setTimestamp(sentence.getTimestamp() + timestamp);
					for (Word word : currentWords) {
						word.setTimestamp(word.getTimestamp() - timestamp);
					}
					addSentence.setWords(currentWords);
					sentences.add(addSentence);
				}
			} else {
				sentence.setIndex(sentences.size());
				sentences.add(sentence);
			}
		}
		// setSentences also appends its closing marker to the new list.
		lyric.setSentences(sentences);
	}
}
