/*
 * Reads karaoke script lines of the form karaoke.add('start','end','text','durations') into a
 * Lyric of sentences and words. parseLyricFile reads every UTF-8 line, parseLyrics keeps the lines
 * starting with karaoke.add and hands each to processSentence, which uses chunkPattern to get the
 * times, the text and the per-word durations. Sentences are then insertion-sorted by start time
 * and shortened so none runs past the next one's start. The class keeps no state between calls
 * apart from its constants.
 */
package com.fenteria.lyric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserKsc
{
    /**
     * Four quoted groups separated by commas: start time, end time, sentence text and the
     * comma-separated word durations.
     */
    private static final Pattern chunkPattern = Pattern.compile("'(.+)'\\s*,\\s*'(.+)'\\s*,\\s*'(.+)'\\s*,\\s*'(.+)'");

    /**
     * Matched against one character at a time; a match starts an English word that runs to the
     * next space.
     */
    private static final String englishWordPattern = "[0-9A-Za-z_]";

    public ParserKsc()
    {
    }

    @SuppressWarnings("resource")
    public Lyric parseLyricFile(File file)
    {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        FileInputStream inputStream = null;
        String lyric = null;
        ArrayList<String> rawLyrics = new ArrayList<String>();

        try
        {
            inputStream = new FileInputStream(file.getPath());
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader, 1024);

            while ((lyric = bufferedReader.readLine()) != null)
            {
                rawLyrics.add(lyric);
            }

            return parseLyrics(rawLyrics);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStreamReader != null) inputStreamReader.close();
                if (inputStream != null) inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    private Lyric parseLyrics(List<String> rawLyrics)
    {
        if (rawLyrics == null || rawLyrics.size() <= 0)
            return null;

        Lyric lyric = new Lyric();
        List<Sentence> sentenceList = new ArrayList<Sentence>();
        for (int i = 0; i < rawLyrics.size(); i++)
        {
            // Surrounding whitespace is trimmed so indented script lines still match the prefix.
            String line = rawLyrics.get(i).trim();
            if (line != null && line.length() != 0 && line.startsWith("karaoke.add"))
            {
                Sentence sentence = processSentence(line);
                if (sentence != null)
                {
                    sentenceList.add(sentence);
                }
            }
        }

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
                int i = 0;
                // Inserts before the first sentence whose start is not smaller, so an equal start
                // goes ahead of the earlier entry.
                while (i < tempList.size() && tempList.get(i).getTimestamp() < sen.getTimestamp())
                {
                    i++;
                }
                tempList.add(i, sen);
            }
        }
        
        if(tempList.size() == 0)
        {
            return null;
        }

        Sentence lastSentence = tempList.get(tempList.size() - 1);

        for (int i = 0; i < tempList.size() - 1; i++)
        {
            Sentence current = tempList.get(i);
            int step = (int) (tempList.get(i + 1).getTimestamp() - current.getTimestamp());
            // A sentence keeps its own end-minus-start length unless it overlaps the next: a span
            // of 4000 from 1000 with the next at 3000 becomes 2000.
            if (current.getTimespan() > step)
            {
                current.setTimespan(step);
            }
            current.setIndex(i);
        }

        lastSentence.setIndex(tempList.size() - 1);

        // The last sentence is never clipped, so the total is its start plus its own length.
        lyric.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence.getTimespan()));
        lyric.setSentences(tempList);
        return lyric;
    }

    private Sentence processSentence(String line)
    {
        // Parses the text between the first '(' and the last ')'; a failed time parse returns -1,
        // which the start and end check rejects.
        int begin = line.indexOf('(');
        int last = line.lastIndexOf(')');
        if (begin < 0 || last < 0)
        {
            return null;
        }
        Sentence sentence = null;
        String sentenceStr = line.substring(begin + 1, last);
        Matcher matcher = chunkPattern.matcher(sentenceStr);
        if (matcher.find() && matcher.groupCount() >= 4)
        {
            long start = parseTime(matcher.group(1));
            long end = parseTime(matcher.group(2));
            if (end < start || start < 0)
            {
                return null;
            }
            // Word timestamps are relative to the sentence start, summed from the durations of the
            // words before them.
            long timestamp = 0;
            sentence = new Sentence();
            sentence.setTimestamp(start);
            sentence.setTimespan((int) (end - start));
            String wordContent = matcher.group(3);
            {
                int parenthesisStart = wordContent.indexOf('(');
                int parenthesisEnd = wordContent.lastIndexOf(')');
                String parenthesis = "";
                boolean hasParenthesis = false;
                if (parenthesisStart >= 0 && parenthesisEnd > parenthesisStart)
                {
                    parenthesis = wordContent.substring(parenthesisStart, parenthesisEnd + 1);
                    // The parenthesised part is taken out before words are split, then added back
                    // at its start index.
                    wordContent = wordContent.replace(parenthesis, "");
                    // The start index counts each "[ ]" before it as the one space it becomes.
                    parenthesisStart = wordContent.substring(0, parenthesisStart).replace("[ ]", " ").length();
                    hasParenthesis = true;
                }
                wordContent = wordContent.replace("[ ]", " ");
                boolean hasSpacePattern = wordContent.contains(" ");
                StringBuilder sentenceContent = new StringBuilder();
                String[] wordTimes = matcher.group(4).split("\\s*,\\s*");
                List<Word> words = new ArrayList<Word>();
                // i walks characters and j walks durations, so extra characters or extra durations
                // are dropped. Example "你好 world" with "100,200,300": "你" at 0 for 100, "好 " at
                // 100 for 200, "world" at 300 for 300.
                for (int i = 0, j = 0; i < wordContent.length() && j < wordTimes.length; i++)
                {
                    final int wordStart = i;
                    String word = wordContent.substring(i, i + 1);
                    // '[...]' groups several characters into one word.
                    if (word.compareTo("[") == 0)
                    {
                        // Without a closing ']' the '[' stays a one-character word.
                        int closeIndex = wordContent.indexOf("]", i);
                        if (closeIndex > 0)
                        {

                            word = wordContent.substring(i + 1, closeIndex);
                            i = closeIndex;
                        }
                    }
                    // English word.
                    else if (word.matches(englishWordPattern))
                    {
                        int spaceIndex = wordContent.indexOf(" ", i);
                        if (spaceIndex < 0)
                        {
                            spaceIndex = wordContent.length();
                            word = wordContent.substring(i, spaceIndex);
                        }
                        else
                        {
                            word = wordContent.substring(i, spaceIndex + 1);
                        }
                        // i lands on the space, or on the end, and the loop's i++ moves past it.
                        i = spaceIndex;
                    }
                    else
                    {
                        if (hasSpacePattern)
                        {
                            int spaceIndex = wordContent.indexOf(" ", i);
                            // A non-English character takes a space only when it directly follows.
                            if (spaceIndex == i + 1)
                            {
                                word = wordContent.substring(i, spaceIndex + 1);
                                i = spaceIndex;
                            }
                        }
                    }

                    Word w = new Word();
                    int time = 0;
                    try
                    {
                        // A non-numeric duration leaves the word at 0 ms.
                        time = Integer.valueOf(wordTimes[j]);
                    }
                    catch (NumberFormatException nfe)
                    {

                    }
                    // The parenthesised part goes back at its place in the word that covers its index;
                    // the '[' that opens a group is not in the word.
                    if (hasParenthesis && wordStart <= parenthesisStart && parenthesisStart <= i
                            && parenthesisStart < wordContent.length())
                    {
                        // Example "ab(x)c": removal gives "abc" with the start at 2, "abc" is one
                        // English word from 0, so at = 2 and the word becomes "ab(x)c".
                        int at = Math.max(0, parenthesisStart - wordStart
                                - (i > wordStart && wordContent.charAt(wordStart) == '[' ? 1 : 0));
                        word = word.substring(0, at) + parenthesis + word.substring(at);
                    }
                    w.setTimestamp(timestamp);
                    w.setTimespan(time);
                    w.setIndex(j);
                    w.setContent(word);
                    words.add(w);
                    j++;
                    timestamp = timestamp + time;
                    sentenceContent.append(word);
                }
                // A parenthesised part after the last character goes at the end of the last word.
                if (hasParenthesis && parenthesisStart == wordContent.length() && !words.isEmpty())
                {
                    // Example "好(x)": removal gives "好" with the start at 1, equal to the length,
                    // so "(x)" is appended to "好".
                    Word lastWord = words.get(words.size() - 1);
                    lastWord.setContent(lastWord.getContent() + parenthesis);
                    sentenceContent.append(parenthesis);
                }
                sentence.setWords(words);
                sentence.setContent(sentenceContent.toString());
            }
        }
        else
        {
            return null;
        }
        return sentence;
    }

    /**
     * Same conversion as the line parser, but a missing ':' or a bad number gives -1 so
     * processSentence can drop the sentence.
     */
    private long parseTime(String timeString)
    {
        long time;
        int index = timeString.indexOf(":");
        if (index == -1)
        {
            return -1;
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
            return -1;
        }
        time = minutes * 60 + seconds;
        time *= 1000;
        time += millis;
        return time;
    }
}
