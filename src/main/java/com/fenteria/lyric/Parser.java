/*
 * Turns LRC-style lyric text into a Lyric of time-sorted Sentence objects, each split into Word
 * entries. readLyricsFile and parseLyric gather raw lines for parseLyrics, which skips header
 * tags, reads the key and offset tags, and passes the other lines to processLyrics; processLyrics
 * calls insertLyrics once per bracketed time tag. insertLyrics converts the tag with parseTime and
 * attaches the text as plain content, or through insertWord in word-tagged mode. After an
 * insertion sort, each sentence's timespan is the gap to the next one, and plain lyrics get evenly
 * timed words from insertWordLyric. mIsLycx, mKey1, mKey2 and isRealLrcx are instance fields set
 * during a parse, and the keys carry over to later calls on the same instance.
 */
package com.fenteria.lyric;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词解析
 */
public final class Parser
{

	// 文件结尾多出来的一句歌词时长
	private static final int LAST_SENTENCE_TIMESPAN = 4000;


	/**
	 * Matches a whole string made only of digits, ':', '.', '-' or '|', including the empty
	 * string; insertLyrics uses it to reject tags such as "ti:x" while accepting "01:23.45".
	 */
	public static final Pattern pattern = Pattern.compile("([0-9|\\:|\\.|\\-])*");

	private static final String TAG = "LyriceParser";

	/**
	 * Divisors for word times in insertWord, set from the key tag in parseLyrics; while a key is
	 * zero the matching word value stays 0.
	 */
	private int mKey1;
	private int mKey2;

	/**
	 * Set by the key tag; in word-tagged mode parseLyrics drops every timed line until this is
	 * true, and readLyricsFile clears it after reading each line.
	 */
	private boolean isRealLrcx = false;
	
	/**
	 * Word-tagged (lrcx) mode; readLyricsFile sets it from the file extension, and parseLyric(String)
	 * reads plain LRC.
	 */
	private boolean mIsLycx = false;

	/** 计算逐字歌词的总时间 */
	private int getLyrixSentenceTime(Sentence sentence)
	{
		// Sums the word timespans; for a 3-character last sentence with 4000 ms this gives 3 ×
		// (4000 / 3) = 3999 because of integer division.
		int totalTime = 0;
		List<Word> list = sentence.getWords();
		Iterator<Word> iterator = list.iterator();
		while (iterator.hasNext())
		{
			Word word = iterator.next();
			totalTime += word.getTimespan();
		}

		return totalTime;
	}
	
	/**
	 * 插入歌词
	 * @param currentLyrics
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	private Sentence insertLyrics(String currentLyrics, int beginIndex, int endIndex)
	{
		// beginIndex is just past '[' and endIndex is the ']' position; returns null when the tag
		// is not a time, otherwise a sentence whose text is what follows the run of tags. Example
		// "[00:01.00][00:05.00]Hi" with 1 and 9: the time is 1000 ms, the '[' at 10 directly
		// follows, so endIndex jumps to 19, no '[' remains, and the content is "Hi".
		Sentence senetence = null;
		// endIndex below the length keeps the substring after ']' within bounds.
		if (beginIndex >= 0 && endIndex >= 0 && endIndex >= beginIndex && endIndex < currentLyrics.length())
		{
			String timeStampString = currentLyrics.substring(beginIndex, endIndex);

			Matcher matcherTimer = pattern.matcher(timeStampString);
			if (!matcherTimer.matches())
			{
				return null;
			}

			senetence = new Sentence();
			senetence.setTimestamp(parseTime(timeStampString));

			while (endIndex != -1 && beginIndex != -1)
			{
				beginIndex = currentLyrics.indexOf("[", endIndex);
				if (beginIndex == -1)
				{
					// The pre-increment skips the ']' itself.
					String lyricsTemp = currentLyrics.substring(++endIndex);

					if (lyricsTemp == null)
					{
						return senetence;
					}

					if (mIsLycx)
					{
						insertWord(lyricsTemp, senetence);
					}
					else
					{
						senetence.setContent(lyricsTemp);
					}
					return senetence;
				}
				else if (beginIndex == (endIndex + 1))
				{
					// Adjacent tags share the text after the last one, so the scan moves to this
					// tag's ']' and keeps looking.
					endIndex = currentLyrics.indexOf("]", beginIndex);
					continue;
				}
				else
				{
					String lyricsTemp = currentLyrics.substring(endIndex + 1, beginIndex);
					if (lyricsTemp.trim().length() == 0)
					{
						// Whitespace between two tags is not content; the scan moves on to the
						// next tag.
						endIndex = currentLyrics.indexOf("]", beginIndex);
						continue;
					}

					if (mIsLycx)
					{
						insertWord(lyricsTemp, senetence);
					}
					else
					{
						senetence.setContent(lyricsTemp);
					}
					return senetence;
				}
			}
		}

		return senetence;
	}

	/** 逐字歌词的句子处理 */
	private void insertWord(String lyricsTemp, Sentence senetence)
	{
		// Reads text of the form "<a,b>text<c,d>text", where each tag starts a word; if a tag has
		// no '>', substring throws and the outer catch leaves the sentence without words or
		// content.
		int findWordStart = lyricsTemp.indexOf("<");
		int findWordEnd = lyricsTemp.lastIndexOf("<");
		if (findWordStart == -1)
		{
			senetence.setContent(lyricsTemp);
			return;
		}
		String t = lyricsTemp;
		List<Word> wordList = new ArrayList<Word>();
		try{
			while (findWordStart != -1 && findWordStart <= findWordEnd)
			{
				StringBuffer contentStringBuffer = new StringBuffer();
				int tagEnd = lyricsTemp.indexOf(">", findWordStart);
				int comma = lyricsTemp.indexOf(",", findWordStart);
				// t ends up as the text with every tag removed; replace drops all copies of an
				// identical tag at once.
				t = t.replace(lyricsTemp.substring(findWordStart, tagEnd + 1), "");
				try{
				int start = Integer.valueOf(lyricsTemp.substring(findWordStart + 1, comma));
				int duration = Integer.valueOf(lyricsTemp.substring(comma + 1, tagEnd));
				// 两个值都由原始编码值换算而来
				int timestamp = 0;
				int timespan = 0;
				if (mKey1 != 0)
				{
					// Example a=3000, b=1000, mKey1=2: (3000 + 1000) / 4 = 1000.
					timestamp = (start + duration) / (mKey1 * 2);
				}
				if (mKey2 != 0)
				{
					timespan = (start - duration) / (mKey2 * 2);
				}
				Word word = new Word();
				word.setTimestamp(timestamp);
				word.setTimespan(timespan);
				findWordStart = lyricsTemp.indexOf("<", tagEnd);
				if (findWordStart == -1)
				{
					contentStringBuffer.append(lyricsTemp.substring(tagEnd + 1));
				}
				else
				{
					contentStringBuffer.append(lyricsTemp.substring(tagEnd + 1, findWordStart));
				}
				word.setContent(contentStringBuffer.toString());
				word.setIndex(wordList.size());
				wordList.add(word);
				}catch(Exception e){
					e.printStackTrace();
					// A bad number stops the scan; words already parsed are still stored.
					break;
				}
			}
			senetence.setWords(wordList);
			senetence.setContent(t);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** 普通歌词的逐字处理 */
	private void insertWordLyric(String content, Sentence sentence)
	{
		// Gives each character sentence.getTimespan() / length ms, with timestamps relative to the
		// sentence start; runs of ASCII letters or '-' stay one word together with one following
		// whitespace. Example "Hi yo" over 1000 ms: average 200, "Hi " at 0 for 600, "yo" at 600
		// for 400. It must run after the sentence timespan is set.
		if (isEmpty(content))
			return;
		ArrayList<Word> wordLyric = new ArrayList<Word>();
		long average = sentence.getTimespan() / content.length();
		try
		{
			int currentIndex = 0;
			char[] chr = content.toCharArray();

			while (currentIndex < chr.length)
			{
				// 英文不能随意断词，必须得补齐，组成一个完整的词
				int duration = 1;
				if (isLetter(chr[currentIndex]))
				{
					int end = currentIndex + 1;
					while (end < chr.length && isLetter(chr[end]))
					{
						duration++;
						end++;
					}
					if (end < chr.length && Character.isWhitespace(chr[end]))
					{
						duration++;
					}
				}
				if (currentIndex + duration > content.length())
				{
					duration = 1;
				}
				Word word = new Word();
				word.setTimestamp(currentIndex * average);
				word.setTimespan(average * duration);
				word.setContent(content.substring(currentIndex, currentIndex + duration));
				word.setIndex(wordLyric.size());
				wordLyric.add(word);
				currentIndex += duration;
			}
			sentence.setWords(wordLyric);
			sentence.setContent(content);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isEmpty(CharSequence str)
	{
		return str == null || str.length() == 0;
	}

	/** 判断字符是否英文 */
	public static boolean isLetter(char ch)
	{
		// One ASCII letter or hyphen; characters from other scripts each become their own word.
		return Pattern.matches("[a-zA-Z\\-]", "" + ch);
	}

	/**
	 * Lines must start with '['; header tags are skipped by prefix.
	 */
	private Lyric parseLyrics(List<String> rawLyrics)
	{
		if (rawLyrics == null || rawLyrics.size() <= 0)
		{
			return null;
		}

		Lyric lyrics = new Lyric();
		List<Sentence> sentenceList = new ArrayList<Sentence>();

		for (int i = 0; i < rawLyrics.size(); i++)
		{
			String lyricsTemp = rawLyrics.get(i);

			if (lyricsTemp == null || lyricsTemp.length() == 0 || !lyricsTemp.startsWith("["))
			{
				continue;
			}

			if (lyricsTemp.startsWith("[ver") ||
				lyricsTemp.startsWith("[ti") ||
				lyricsTemp.startsWith("[ar") ||
				lyricsTemp.startsWith("[al") ||
				lyricsTemp.startsWith("[by") ||
				lyricsTemp.startsWith("[t_time"))
			{
				continue;
			}
			if (lyricsTemp.startsWith("[kuwo"))
			{
				try
				{
					// The key is read in base 8 and split into tens and units, e.g. "27" is 23,
					// giving mKey1 2 and mKey2 3.
					int key = Integer.valueOf(lyricsTemp.substring(lyricsTemp.indexOf(":") + 1, lyricsTemp.indexOf("]")), 8);

					mKey1 = key / 10;
					mKey2 = key % 10;
					isRealLrcx = true;
					Log.i(TAG, lyricsTemp + mKey1 + "|" + mKey2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				continue;
			}
			if (lyricsTemp.startsWith("[offset"))
			{
				try{
					int offset = Integer.valueOf((lyricsTemp.substring(lyricsTemp.indexOf(":") + 1, lyricsTemp.indexOf("]"))));
					// The offset is only stored on the Lyric; sentence timestamps here are not
					// shifted by it.
					lyrics.setOffset(offset);
					Log.i(TAG, "offset: " + offset);
				}catch(Exception e){
					e.printStackTrace();
				}
				continue;
			}
			
			// 不识别lycx
			if(mIsLycx && !isRealLrcx)
			{
				// Only lines after a key tag are kept in word-tagged mode.
				continue;
			}
			
			// parseLyric can pass a block of several lines joined together, so each line is
			// handled separately here.
			String[] contents = lyricsTemp.split("\n");
			for (int j = 0; j < contents.length; j++)
			{
				Collection<Sentence> tempList = processLyrics(contents[j]);
				if (tempList != null)
				{
					sentenceList.addAll(tempList);
				}
			}
		}

		// 对解析出来的歌词进行时间排序
		List<Sentence> tempList = new ArrayList<Sentence>();
		Iterator<Sentence> iterator = sentenceList.iterator();
		while (iterator.hasNext())
		{
			Sentence sen = iterator.next();
			if (tempList.size() == 0)
			{
				tempList.add(sen);
			}
			else
			{
				// 插入元素
				int i = 0;
				// Inserts before the first sentence whose time is not smaller, so a later sentence
				// with an equal time lands before the earlier one.
				while (i < tempList.size() && tempList.get(i).getTimestamp() < sen.getTimestamp())
				{
					i++;
				}
				tempList.add(i, sen);
			}
		}

		if (tempList.size() == 0)
		{
			return null;
		}

		for (int i = 0; i < tempList.size() - 1; i++)
		{
			Sentence current = tempList.get(i);
			long timeSlot = tempList.get(i + 1).getTimestamp() - current.getTimestamp();
			// Each timespan is the gap to the next sentence, so the word split below sees the
			// final value.
			current.setTimespan((int) timeSlot);
			current.setIndex(i);

			// 普通歌词逐字解析
			if (!mIsLycx)
			{
				insertWordLyric(current.getContent(), current);
			}
		}
		Sentence lastSentence = tempList.get(tempList.size() - 1);
		lastSentence.setIndex(tempList.size() - 1);
		// The last sentence has no successor, so it gets a fixed length; in plain mode this is
		// then replaced by the sum of its word spans.
		lastSentence.setTimespan(LAST_SENTENCE_TIMESPAN);
		
		// 普通歌词逐字解析
		if (!mIsLycx)
		{
			insertWordLyric(lastSentence.getContent(), lastSentence);
			lastSentence.setTimespan(getLyrixSentenceTime(lastSentence));
		}
		lyrics.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence.getTimespan()));
		lyrics.setSentences(tempList);

		// 每个字的时长由相邻两个字的时间戳算出
		for (int i = 0; i < tempList.size(); i++)
		{
			Sentence currentSentence = tempList.get(i);
			List<Word> currentWords = currentSentence.getWords();
			if (currentWords == null || currentWords.size() < 1)
			{
				continue;
			}
			for (int j = 0; j < currentWords.size() - 1; j++)
			{
				Word currentWord = currentWords.get(j);
				// Word lengths are reset to the gap to the next word, which in word-tagged mode
				// overrides the key-derived timespan; each sentence's last word keeps its own.
				currentWord.setTimespan((int) (currentWords.get(j + 1).getTimestamp() - currentWords.get(j).getTimestamp()));
			}
		}

		return lyrics;
	}

	/**
	 * Converts "mm:ss.fff" to ms, scaling a 1–3 digit fraction; longer fractions add nothing.
	 * "01:23.45" gives 83 × 1000 + 450 = 83450. A missing ':' gives 0, and a bad number keeps the
	 * fields parsed before it.
	 */
	private long parseTime(String timeString)
	{
		long time;
		int index = timeString.indexOf(":");
		if (index == -1)
		{
			return 0;
		}
		int minutes = 0;
		int seconds = 0;
		int millis = 0;
		try
		{
			minutes = Integer.parseInt(timeString.substring(0, index));

			int index1 = timeString.indexOf(".");
			if (index1 != -1)
			{
				seconds = Integer.parseInt(timeString.substring(index + 1, index1));
				String msecondStr = timeString.substring(index1 + 1);

				switch (msecondStr.length())
				{
				case 1:
					millis = Integer.parseInt(msecondStr.substring(0, 1)) * 100;
					break;
				case 2:
					millis = Integer.parseInt(msecondStr.substring(0, 2)) * 10;
					break;
				case 3:
					millis = Integer.parseInt(msecondStr.substring(0, 3));
					break;
				default:
					break;
				}
			}
			else
			{
				seconds = Integer.parseInt(timeString.substring(index + 1));
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		time = minutes * 60 + seconds;
		time *= 1000;
		time += millis;

		return time;
	}

	/**
	 * Returns null when there is no '[' or a single tag has no content; otherwise returns the
	 * list, possibly empty.
	 */
	private Collection<Sentence> processLyrics(String rawData)
	{
		ArrayList<Sentence> sentences = null;

		int begin = rawData.indexOf("[");
		int last = rawData.lastIndexOf("[");

		if (begin == -1)
		{
			return null;
		}

		sentences = new ArrayList<Sentence>();
		if (begin == last)
		{
			// 只有一个时间标签
			try
			{
				Sentence s = insertLyrics(rawData, begin + 1, rawData.indexOf("]"));
				if (s == null || isEmpty(s.getContent()))
				{
					return null;
				}
				sentences.add(s);
			}
			catch (Exception e)
			{
				Log.w(TAG, "lyrics invalid, parse failed");
				e.printStackTrace();
			}
		}
		else
		{
			while (begin != -1 && begin <= last)
			{
				int end = rawData.indexOf("]", begin);

				Sentence s = insertLyrics(rawData, begin + 1, end);
				if (s != null && !isEmpty(s.getContent()))
				{
					sentences.add(s);
				}
				// Every '[' is tried, so a line with several time tags yields one sentence per
				// tag, all with the same text.
				begin = rawData.indexOf("[", begin + 1);
			}
		}

		return sentences;
	}

	public Lyric parseLyricFile(File file)
	{
		try
		{
			// Any failure, including a missing file, ends in null.
			return readLyricsFile(file.getPath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Lyric parseLyric(String content)
	{
		ArrayList<String> rawLyrics = new ArrayList<String>();
		// Splits after each ']' that ends a line, keeping the bracket with its tag.
		String[] contents = content.split("(?<=])\r?\n");
		for (int j = 0; j < contents.length; j++)
		{
			rawLyrics.add(contents[j]);
		}
		return parseLyrics(rawLyrics);
	}

	public Lyric readLyricsFile(String lyricsPath) throws Exception
	{
		// The path suffix alone decides word-tagged mode.
		mIsLycx = lyricsPath.endsWith("lrcx");
		ArrayList<String> rawLyrics = new ArrayList<String>();
		FileInputStream inputStream = new FileInputStream(lyricsPath);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
		String lyricsTemp = null;
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 1024);
		try
		{
			while ((lyricsTemp = bufferedReader.readLine()) != null)
			{
				// Each read line becomes one raw entry, since readLine strips the line break.
				String contents[] = lyricsTemp.split("]\n");
				for (int j = 0; j < contents.length; j++)
				{
					rawLyrics.add(contents[j]);
				}
				isRealLrcx = false;
			}
		}
		finally
		{
			bufferedReader.close();
			inputStreamReader.close();
			inputStream.close();
		}

		Lyric lyric = parseLyrics(rawLyrics);
		if (lyric != null)
		{
			// Files that yield no sentences return null without the mode flag.
			lyric.setIsLycx(mIsLycx);
		}
		bufferedReader.close();
		inputStreamReader.close();
		inputStream.close();
		return lyric;
	}
}
