/*
 * Holds playback progress over a Lyric: the current sentence and word indices, the time and
 * percentages, all set from outside. The getters look up sentences and words by these indices,
 * with -1 meaning none.
 */
package com.fenteria.lyric;

import java.util.ArrayList;
import java.util.List;

public class LyricData
{
	private Lyric mLyric = null;
	private int mCurrentSentenceIndex = -1;
	private int mCurrentWordIndex = -1;
	private long mCurrentTime = -1;
	private float mWordPercent = 0.0f;
	private long mTotalTime = -1;

	private float mSentencePercent = 0.0f;


	public LyricData(Lyric lyric)
	{
		mLyric = lyric;
	}

	public List<Sentence> getAllSentences()
	{
		List<Sentence> list = null;
		if (mLyric != null)
			list = mLyric.getSentences();
		return list;
	}

	public Sentence getCurrentSentence()
	{
		Sentence sentence = null;
		// A negative or out-of-range index returns null.
		if (mLyric == null || mCurrentSentenceIndex < 0 || mCurrentSentenceIndex >= mLyric.getSentences().size())
			return sentence;
		sentence = mLyric.getSentences().get(mCurrentSentenceIndex);
		return sentence;
	}

	public int getCurrentSentenceIndex()
	{

		return mCurrentSentenceIndex;
	}

	public long getCurrentTime()
	{

		return mCurrentTime;
	}

	public Word getCurrentWord()
	{
		Word word = null;
		if (mLyric == null)
			return word;

		Sentence sentence = getCurrentSentence();
		if (sentence == null)
			return word;

		List<Word> list = sentence.getWords();
		if (mCurrentWordIndex < 0 || mCurrentWordIndex >= list.size())
			return word;

		word = list.get(mCurrentWordIndex);
		return word;
	}

	public int getCurrentWordIndex()
	{

		return mCurrentWordIndex;
	}

	/**
	 * Returns up to num sentences after the current one: index 3, num 2 and five sentences give
	 * only sentence 4. With index -1 it starts at sentence 0, and without a lyric it returns null.
	 */
	public List<Sentence> getPostSentences(int num)
	{
		List<Sentence> list = null;
		if (mLyric == null)
			return list;

		List<Sentence> sentences = this.getAllSentences();
		list = new ArrayList<Sentence>();
		for (int i = 1; i <= num && mCurrentSentenceIndex + i < sentences.size(); i++)
		{
			list.add(sentences.get(mCurrentSentenceIndex + i));
		}

		return list;
	}

	/**
	 * Nearest first: index 3 and num 2 give sentences 2 and then 1.
	 */
	public List<Sentence> getPreSentences(int num)
	{
		List<Sentence> list = null;
		if (mLyric == null)
			return list;

		List<Sentence> sentences = this.getAllSentences();
		list = new ArrayList<Sentence>();
		for (int i = 1; i <= num; i++)
		{
			// Stops when the index would be below 0, so sentence 0 is the last one returned.
			if (mCurrentSentenceIndex - i < 0)
				break;

			list.add(sentences.get(mCurrentSentenceIndex - i));
		}

		return list;
	}

	public int getSentenceCount()
	{
		int count = 0;
		// A missing lyric or sentence list counts as 0.
		if (mLyric == null || mLyric.getSentences() == null)
			return count;

		count = mLyric.getSentences().size();
		return count;
	}
	
	public float getSentencePercent()
	{
		
		return mSentencePercent;
	}

	public long getTotalTime()
	{
		
		return mTotalTime;
	}
	
	/**
	 * Character offset of the current word in its sentence, summing the lengths of the words
	 * before it: words "ab", "cde", "f" with index 2 give 5. Requires a current sentence to exist.
	 */
	public int getWordCharIndex()
	{
		int element = 0;
		List<Word> list = getCurrentSentence().getWords();
		int index = 0;
		for (Word word : list)
		{
			if (index >= mCurrentWordIndex)
				break;
			index++;
			element += word.getContent().length();
		}

		return element;
	}

	public float getWordPercent()
	{

		return mWordPercent;
	}

	public void setCurrentSentenceIndex(int num)
	{
		mCurrentSentenceIndex = num;
	}

	public void setCurrentTime(long time)
	{
		mCurrentTime = time;
	}
	
	public void setSentencePercent(float sentencePercent)
	{
		mSentencePercent = sentencePercent;
	}

	public void setCurrentWordIndex(int num)
	{
		mCurrentWordIndex = num;
	}

	public void setTotalTime(long totalTime)   
	{
		mTotalTime = totalTime;
	}
	
	

	public void setWordPercent(float percent)
	{
		mWordPercent = percent;
	}
}
