/*
 * Turns LRC-style lyric text into a Lyric of time-ordered Sentences, each optionally split into
 * timed Words. readLyricsFile or parseLyric gather lines, and parseLyrics drops metadata tags,
 * reads the offset and sends each timed line through processLyrics, which calls insertLyrics once
 * per bracket tag. insertLyrics uses parseTime for the start and then either insertWord (per-word
 * <ms> durations) or plain content. parseLyrics then sorts the sentences, derives each span from
 * the next start, and for plain lyrics spreads that span across words via insertWordLyric. The
 * mIsLycx field, set by readLyricsFile from the file name, is shared state that picks the mode for
 * every later parse.
 */
package com.fenteria.lyric;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class ParserTrc {

    private static final String TAG = "LyriceParser";

    /**
     * Span given to the last sentence, which has no following timestamp to measure against; plain
     * lyrics later replace it with the sum of the word spans.
     */
    private static final int LAST_SENTENCE_TIMESPAN = 4000;

    /**
     * True selects per-word <ms> parsing and false selects even splitting of plain lines; only
     * readLyricsFile changes it, so parseLyric reuses whatever mode the last file left, true at
     * first.
     */
    private boolean mIsLycx = true;

    private boolean isRealLrcx = false;

    /**
     * Sums the word durations, e.g. three words of 1333 ms give 3999; the sentence must already
     * have a word list.
     */
    private int getLyrixSentenceTime(Sentence sentence)
    {
        List<Word> words = sentence.getWords();
        int tot = 0;
        for (Word word : words)
        {
            tot += word.getTimespan();
        }
        return tot;
    }

    /**
     * Builds one sentence from the tag between beg (just after '[') and end (its ']'), returning
     * null for bad bounds or for a tag holding anything beyond digits, ':', '.', '-' or '|', such
     * as an unskipped metadata tag. The text is the first non-blank run after this tag and any
     * tags stacked behind it, e.g. in "[01:02][01:03]A[02:04]B" the first two tags both get "A"
     * and the third gets "B".
     */
    private Sentence insertLyrics(String aLyric, int beg, int end)
    {
        if (beg >= 0 && end >= 0 && end >= beg && end < aLyric.length())
        {
            String timeStr = aLyric.substring(beg, end);
            if (!pattern.matcher(timeStr).matches())
            {
                return null;
            }
            Sentence sentence = new Sentence();
            sentence.setTimestamp(parseTime(timeStr));
            // Walks past adjacent or blank-separated tags; if a ']' is missing, end becomes -1,
            // the loop stops and the sentence keeps empty content, which callers filter out.
            while (end != -1 && beg != -1)
            {
                beg = aLyric.indexOf("[", end);
                // 如果没有了，则读取歌词到结尾返回
                if (beg == -1)
                {
                    String lyricLine = aLyric.substring(end + 1);
                    if (lyricLine == null)
                    {
                        break;
                    }
                    if (mIsLycx)
                    {
                        insertWord(lyricLine, sentence);
                    }
                    else
                    {
                        sentence.setContent(lyricLine);
                    }
                    break;
                }
                // 如果有时间信息 ，如[01:02.34][01:03.34 ]愛情以外的順序[02:04.80]都尋不回來 的第一个[
                else if (beg == (end + 1))
                {
                    // 找到对应的]
                    end = aLyric.indexOf("]", beg);
                }
                else
                {
                    // Text between this ']' and the next '['; a whitespace-only gap counts as a
                    // separator between tags, not as lyric text.
                    String lyricLine = aLyric.substring(end + 1, beg);
                    if (lyricLine.trim().length() == 0)
                    {
                        end = aLyric.indexOf("]", beg);
                    }
                    else
                    {
                        if (mIsLycx)
                        {
                            insertWord(lyricLine, sentence);
                        }
                        else
                        {
                            sentence.setContent(lyricLine);
                        }
                        break;
                    }
                }
            }
            return sentence;
        }
        else
        {
            return null;
        }
    }

    /**
     * 开始处理trc格式的歌词
     */
    private void insertWord(String lyricLine, Sentence sentence)
    {
        // Splits "<300>Hel<200>lo" into "Hel" at 0 ms lasting 300 and "lo" at 300 lasting 200,
        // with sentence content "Hello"; word timestamps are relative to the sentence start and
        // accumulate from the durations, and end marks the last '<' so the loop stops after the
        // final tag.
        int beg = lyricLine.indexOf("<");
        int end = lyricLine.lastIndexOf("<");
        // 说明整个句子是没有词的，直接返回，不进行词的拆分
        if (beg == -1)
        {
            sentence.setContent(lyricLine);
            return;
        }
        ArrayList<Word> words = new ArrayList<Word>();
        int timestamp = 0;
        String wordContent = lyricLine;
        try
        {
            while (beg != -1 && beg <= end)
            {
                StringBuffer wordLyric = new StringBuffer();
                int pos = lyricLine.indexOf(">", beg);

                // Removes every copy of this tag from the running plain-text version of the line.
                wordContent = wordContent.replace(lyricLine.substring(beg, pos + 1), "");

                try
                {
                    int timespan = Integer.valueOf(lyricLine.substring(beg + 1, pos));

                    Word word = new Word();

                    word.setTimestamp(timestamp);
                    word.setTimespan(timespan);
                    beg = lyricLine.indexOf("<", pos);

                    // 如果找到了词的结尾
                    if (beg == -1)
                    {
                        wordLyric.append(lyricLine.substring(pos + 1));
                    }
                    // 只截取<后面，<前面的字母不要
                    else
                    {
                        wordLyric.append(lyricLine.substring(pos + 1, beg));
                    }
                    word.setContent(wordLyric.toString());
                    word.setIndex(words.size());
                    words.add(word);
                    timestamp += timespan;
                }
                catch (Exception e)
                {
                    // 词时间无效时停止拆分，保留已解析的词
                    e.printStackTrace();
                    break;
                }
            }
            sentence.setWords(words);
            sentence.setContent(wordContent);
        }
        catch (Exception e)
        {
            // A failure outside the inner try skips both setters above, so the sentence keeps
            // empty content and processLyrics drops it.
            e.printStackTrace();
        }
    }

    /**
     * Splits a plain line for even timing: a run of ASCII letters or '-' plus one following
     * whitespace forms one word, and every other character is its own word. E.g. "Hi 你" over 4000
     * ms gives 1000 ms per character, so "Hi " at 0 for 3000 and "你" at 3000 for 1000. Empty input
     * leaves the sentence untouched.
     */
    private void insertWordLyric(String lyricLine, Sentence sentence)
    {
        if (isEmpty(lyricLine))
        {
            return;
        }
        ArrayList<Word> words = new ArrayList<Word>();
        // Integer division, so a span shorter than the line length gives 0 ms per character.
        long timespan = sentence.getTimespan() / lyricLine.length();
        try
        {
            char[] chars = lyricLine.toCharArray();
            int i = 0;
            while (i < chars.length)
            {
                int wordLength = 1;
                if (isLetter(chars[i]))
                {
                    int j = i + 1;
                    while (j < chars.length)
                    {
                        if (isLetter(chars[j]))
                        {
                            wordLength++;
                            j++;
                        }
                        else
                        {
                            if (Character.isWhitespace(chars[j]))
                            {
                                wordLength++;
                            }
                            break;
                        }
                    }
                }
                int end = wordLength + i;
                if (end > lyricLine.length())
                {
                    end = i + 1;
                }
                Word word = new Word();
                word.setTimestamp(i * timespan);
                word.setTimespan(wordLength * timespan);
                word.setContent(lyricLine.substring(i, end));
                word.setIndex(words.size());
                words.add(word);
                i += wordLength;
            }
            sentence.setWords(words);
            sentence.setContent(lyricLine);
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

    /**
     * Matches a single ASCII letter or hyphen, the characters insertWordLyric joins into one word.
     */
    public static boolean isLetter(char c)
    {
        return Pattern.matches("[a-zA-Z\\-]", c + "");
    }

    /**
     * 解析歌词
     */
    private Lyric parseLyrics(List<String> lyricLines)
    {
        // Returns null for a null or empty list, or when no timed sentence survives; lines not
        // starting with '[' and tags beginning with the listed prefixes are ignored.
        if (lyricLines != null && lyricLines.size() > 0)
        {
            Lyric lyrics = new Lyric();

            ArrayList<Sentence> lines = new ArrayList<Sentence>();
            for (int i = 0; i < lyricLines.size(); i++)
            {
                String lyricLine = lyricLines.get(i);
                if (lyricLine == null || lyricLine.length() == 0)
                {
                    continue;
                }
                if (lyricLine.startsWith("["))
                {
                    if (lyricLine.startsWith("[ti") || lyricLine.startsWith("[ar") || lyricLine.startsWith("[al") || lyricLine.startsWith("[ly")
                            || lyricLine.startsWith("[mu") || lyricLine.startsWith("[ma") || lyricLine.startsWith("[pu") || lyricLine.startsWith("[by")
                            || lyricLine.startsWith("[total"))
                    {
                        continue;
                    }
                    isRealLrcx = true;
                    if (lyricLine.startsWith("[offset"))
                    {
                        try
                        {
                            // Reads the number between the first ':' and the first ']', e.g.
                            // "[offset:500]" gives 500; a malformed value is logged and leaves the
                            // offset unset.
                            int offset = Integer.valueOf(lyricLine.substring(lyricLine.indexOf(":") + 1, lyricLine.indexOf("]")));
                            lyrics.setOffset(offset);
                            Log.i(TAG, "offset: " + offset);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (mIsLycx && !isRealLrcx)
                    {
                        continue;
                    }
                    else
                    {
                        // parseLyric only splits at breaks that follow ']', so one entry can still
                        // hold several lines; each is parsed alone.
                        String[] lrcxArr = lyricLine.split("\n");
                        for (int j = 0; j < lrcxArr.length; j++)
                        {
                            Collection<Sentence> temps = processLyrics(lrcxArr[j]);
                            if (temps != null)
                            {
                                lines.addAll(temps);
                            }
                        }
                    }
                }
            }
            ArrayList<Sentence> mSentences = new ArrayList<Sentence>();
            for (Sentence sentence : lines)
            {
                if (mSentences.size() == 0)
                {
                    mSentences.add(sentence);
                    continue;
                }
                // Insertion sort by timestamp: the sentence goes before the first one starting at
                // the same time or later, so among equal timestamps the later-parsed sentence
                // comes first.
                int i = 0;
                for (i = 0; i < mSentences.size(); i++)
                {
                    if (mSentences.get(i).getTimestamp() >= sentence.getTimestamp())
                    {
                        break;
                    }
                }
                mSentences.add(i, sentence);
            }
            if (mSentences.size() == 0)
            {
                return null;
            }
            for (int i = 0; i < mSentences.size() - 1; i++)
            {
                Sentence sentence = mSentences.get(i);
                // Span runs up to the next sentence's start, e.g. starts 62340 and 65000 give 2660
                // ms; plain lyrics then split this span across words.
                sentence.setTimespan((int) (mSentences.get(i + 1).getTimestamp() - sentence.getTimestamp()));
                sentence.setIndex(i);
                if (!mIsLycx)
                {
                    insertWordLyric(sentence.getContent(), sentence);
                }
            }
            Sentence sentence = mSentences.get(mSentences.size() - 1);
            sentence.setIndex(mSentences.size() - 1);
            sentence.setTimespan(LAST_SENTENCE_TIMESPAN);
            if (!mIsLycx)
            {
                insertWordLyric(sentence.getContent(), sentence);
                // For plain lyrics the last span shrinks to what its words cover, e.g. a
                // three-character line gets 3 × 1333 = 3999 ms.
                sentence.setTimespan(getLyrixSentenceTime(sentence));
            }

            lyrics.setTotalTimespan((int) (sentence.getTimestamp() + sentence.getTimespan()));
            lyrics.setSentences(mSentences);
            // Resets each word's span, except the last, to the gap before the next word's start so
            // words abut; with timestamps built from cumulative spans the values stay the same.
            for (int i = 0; i < mSentences.size(); i++)
            {
                Sentence sentence1 = mSentences.get(i);
                List<Word> words = sentence1.getWords();
                if (words == null || words.size() < 1)
                {
                    continue;
                }
                for (int j = 0; j < words.size() - 1; j++)
                {
                    Word word = words.get(j);
                    word.setTimespan((int) (words.get(j + 1).getTimestamp() - words.get(j).getTimestamp()));
                }
            }
            return lyrics;
        }
        return null;
    }

    /**
     * Converts "m:s.f" to milliseconds, e.g. "01:02.34" gives (2 + 60) × 1000 + 340 = 62340. A
     * fraction of 1, 2 or 3 digits is read as tenths, hundredths or thousandths, and any other
     * length counts as 0; no ':' gives 0, and a NumberFormatException keeps the parts parsed
     * before it.
     */
    private long parseTime(String lyric)
    {
        int pos = lyric.indexOf(":");
        int min = 0;
        int sec = 0;
        int mili = 0;
        if (pos != -1)
        {
            try
            {
                // 分钟
                min = Integer.parseInt(lyric.substring(0, pos));
                // 秒
                int temp = lyric.indexOf(".");
                if (temp == -1)
                {
                    sec = Integer.parseInt(lyric.substring(pos + 1));
                }
                else
                {
                    sec = Integer.parseInt(lyric.substring(pos + 1, temp));
                    // 转换为毫秒
                    String milistr = lyric.substring(temp + 1);
                    int len = milistr.length();
                    switch (len)
                    {
                        case 3:
                            mili = Integer.parseInt(milistr.substring(0, 3));
                            break;
                        case 2:
                            mili = Integer.parseInt(milistr.substring(0, 2)) * 10;
                            break;
                        case 1:
                            mili = Integer.parseInt(milistr.substring(0, 1)) * 100;
                            break;
                    }
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return ((sec + min * 60)) * 1000 + mili;
    }

    /**
     * Inside the character class '|' is literal, so this accepts digits, ':', '.', '-' and '|';
     * the star also lets an empty tag through.
     */
    public static final Pattern pattern = Pattern.compile("([0-9|\\:|\\.|\\-])*");

    /**
     * Returns one sentence per time tag on the line, skipping those with empty text, or null when
     * the line has no '['.
     */
    private Collection<Sentence> processLyrics(String aLyric)
    {
        int beg = aLyric.indexOf("[");
        int end = aLyric.lastIndexOf("[");
        if (beg == -1)
        {
            return null;
        }
        ArrayList<Sentence> list = new ArrayList<Sentence>();
        // Single tag: gives a one-element list, null when the text is empty, or an empty list if
        // parsing throws.
        if (beg == end)
        {
            beg++;
            try
            {
                end = aLyric.indexOf("]");
                Sentence sentence = insertLyrics(aLyric, beg, end);
                if (sentence != null && !isEmpty(sentence.getContent()))
                {
                    list.add(sentence);
                    return list;
                }
                return null;
            }
            catch (Exception e)
            {
                Log.w(TAG, "lyrics invalid, parse failed");
                e.printStackTrace();
                return list;
            }
        }
        // Several tags: each '[' is paired with the next ']' and parsed separately, so
        // "[01:02][01:03]A" yields two sentences with the same text.
        while (beg != -1 && beg <= end)
        {
            int nend = aLyric.indexOf("]", beg);
            beg++;
            Sentence sentence = insertLyrics(aLyric, beg, nend);
            if (sentence != null && !isEmpty(sentence.getContent()))
            {
                list.add(sentence);
            }
            beg = aLyric.indexOf("[", beg);
        }
        return list;
    }

    /**
     * Returns null instead of throwing when reading or parsing fails.
     */
    public Lyric parseLyricFile(File f)
    {
        try
        {
            return readLyricsFile(f.getPath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses in-memory text in the current mode; unlike readLyricsFile it neither sets the mode
     * nor calls setIsLycx on the result.
     */
    public Lyric parseLyric(String lyric)
    {
        ArrayList<String> lines = new ArrayList<String>();
        // Splits after each ']' that ends a line, keeping the bracket with its tag.
        String[] linesStr = lyric.split("(?<=])\r?\n");
        for (int i = 0; i < linesStr.length; i++)
        {
            lines.add(linesStr[i]);
        }
        return parseLyrics(lines);
    }

    public Lyric readLyricsFile(String fileName) throws Exception
    {
        String encoding = "utf-8";
        // A name ending in "trc" turns on per-word <ms> parsing for this call and later ones.
        mIsLycx = fileName.endsWith("trc");
        ArrayList<String> lines = new ArrayList<String>();
        FileInputStream is = new FileInputStream(fileName);
        InputStreamReader reader = new InputStreamReader(is, encoding);
        BufferedReader bufferedReader = new BufferedReader(reader, 1024);
        String lyricLineStr = null;
        try
        {
            while ((lyricLineStr = bufferedReader.readLine()) != null)
            {
                // readLine has already dropped the line break, so this split leaves each line
                // whole.
                String[] linesStr = lyricLineStr.split("]\n");
                for (int i = 0; i < linesStr.length; i++)
                {
                    lines.add(linesStr[i]);
                }
                isRealLrcx = false;
            }
        }
        finally
        {
            bufferedReader.close();
            reader.close();
            is.close();
        }
        // Parsing runs only after the whole file has been read and the streams closed.
        Lyric lyric = parseLyrics(lines);
        if (lyric != null)
        {
            lyric.setIsLycx(mIsLycx);
        }
        bufferedReader.close();
        reader.close();
        is.close();
        return lyric;
    }
}
