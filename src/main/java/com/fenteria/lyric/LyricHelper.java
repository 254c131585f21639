/*
 * Splits each timed lyric sentence into display lines that fit a given pixel width, and later
 * finds which of those lines holds the playback position. getRealSentence walks every sentence,
 * and installRealSentences repeatedly cuts off a first line at the last word that ends before the
 * width limit. getLineBreakWordIndex finds the character position for that cut and
 * getNextSentenceWordIndex maps it to a word. The last two lines of each sentence are then
 * rebalanced by word count. Each resulting LyricSentence keeps the index of its source sentence
 * and its position in the flat list, which the lookup methods match and count against.
 */
package com.fenteria.lyric;

import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 歌词工具箱
 * */
public class LyricHelper {

    /**
     * A display line cut from a sentence; getIndex still names the source sentence, so several
     * lines can share it.
     */
    public static class LyricSentence extends Sentence {
        private static final long serialVersionUID = 9205978323489025534L;
        /** 被拆分的句子实际索引 */
        private int realIndex = 0;

        public LyricSentence() {
            super();
        }

        /**
         * Wraps an unsplit sentence by copying its index, word list and content; realIndex stays 0
         * until getRealSentence numbers the lines.
         */
        public LyricSentence(Sentence sentence) {
            super();
            setIndex(sentence.getIndex());
            setWords(sentence.getWords());
            setContent(sentence.getContent());
        }

        public int getRealIndex() {
            return realIndex;
        }

        public void setRealindex(int realIndex) {
            this.realIndex = realIndex;
        }

    }

    // 获取句子能折行的最后一个单词的索引，如果不能折行，则为有歌词字符的最后一个索引
    private int getLineBreakWordIndex(String text, int maxWidth, Paint paint) {
        // 得到可以在给定的宽度内测量字体的数目
        int index = paint.breakText(text, true, maxWidth, null);
        // breakText returns how many characters fit, so subtracting one gives the index of the
        // last fitting character; -1 means not even one character fits.
        index -= 1;
        if (index < 0) {
            return -1;
        }

        // The whole text fits, so there is nothing to break.
        if (index == text.length() - 1) {
            return index;
        }

        // 判断断裂的点如果是英文单词，如果是，则向前退
        int len = text.length();
        if (index >= 0 && index < len) {
            // Backs up over letters and hyphens so the break falls on a non-letter such as a
            // space: if "hello world" fits up to index 7, the result is 5. A run of letters goes
            // back to 0, which callers treat as no break.
            while (isLetter(text.charAt(index)) && index > 0) {
                index -= 1;
            }
            return index;
        }

        return -1;
    }

    /**
     * 从句子里取得真实索引范围的歌词句子
     * 
     * @param words
     *            单词列表
     * @param start
     *            句子起始单词索引
     * @param end
     *            句子结束单词索引
     * */
    private LyricSentence getLyricSentence(List<Word> words, int start, int end) {
        // An empty range gives null so callers can skip it.
        if (start == end) {
            return null;
        }
        // The end index is exclusive, so the line takes words start to end-1; copied, as a sublist
        // view cannot be serialized with the sentence.
        List<Word> wordsSub = new ArrayList<Word>(words.subList(start, end));
        LyricSentence ls = new LyricSentence();
        ls.setWords(wordsSub);
        StringBuffer sb = new StringBuffer();
        // The content is rebuilt from the words, so a split line's text matches its word list.
        for (int i = 0; i < wordsSub.size(); i++) {
            Word word = wordsSub.get(i);
            sb.append(word.getContent());
        }
        ls.setContent(sb.toString());
        return ls;
    }

    /**
     * 获取下一句歌词的真实索引
     * 
     * @param sentence
     *            当前要分析的句子.
     * @param maxWidth
     *            每行字符串显示宽度
     * @param paint
     *            画笔，用来计算文字显示尺寸
     * @return 返回下一句歌词在句子里的索引
     * */
    private int getNextSentenceWordIndex(Sentence sentence, int maxWidth, Paint paint) {
        int index = -1;
        int lineBreakWordIndex = getLineBreakWordIndex(sentence.getContent(), maxWidth, paint);// 获取能折行单词的索引
        // A break at 0 or -1 leaves no room for a first line, so the sentence is kept whole.
        if (lineBreakWordIndex > 0) {
            List<Word> list_word = sentence.getWords();
            int cnt = 0;
            // Word lengths are summed as character positions in the content, and the line ends at
            // the word before the first one whose total passes the break. With words "hello", " ",
            // "world" and a break at 5, the totals 5, 6, 11 pick index 1. If the whole text fits,
            // the total never passes the break. If the first word alone passes it, the result is
            // -1.
            for (int i = 0; i < sentence.getWords().size(); i++) {
                String word = list_word.get(i).getContent();
                cnt += word.length();
                if (cnt > lineBreakWordIndex + 1) {
                    index = i - 1;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 安装真正可以显示在屏幕上的歌词句子
     * 
     * @param sentence
     *            待处理的句子
     * @param realSentences
     *            处理好的句子存放列表
     * @param maxWidth
     *            每行字符串显示宽度
     * @param paint
     *            画笔，用来计算文字显示尺寸
     * */
    private void installRealSentences(Sentence sentence, List<LyricSentence> realSentences, int maxWidth, Paint paint) {
        int k = getNextSentenceWordIndex(sentence, maxWidth, paint);
        // k is the last word of the first line, so -1 means the sentence is kept whole.
        if (k >= 0) {
            List<Word> words = sentence.getWords();
            LyricSentence ls1 = getLyricSentence(words, 0, k + 1);
            ls1.setIndex(sentence.getIndex());
            if (ls1 != null && !TextUtils.isEmpty(ls1.getContent()) && ls1.getWords().size() > 0) {
                realSentences.add(ls1);
            }
            // The remainder is split again recursively until each piece fits or cannot be broken.
            LyricSentence ls2 = getLyricSentence(words, k + 1, words.size());
            if (ls2 != null && !TextUtils.isEmpty(ls2.getContent()) && ls2.getWords().size() > 0) {
                ls2.setIndex(sentence.getIndex());
                installRealSentences(ls2, realSentences, maxWidth, paint);
            }
        } else {
            LyricSentence ls = new LyricSentence(sentence);
            realSentences.add(ls);
        }
    }

    /**
     * 判断字符是否是英文字母
     * 
     * @return true - 是英文字母和“-”，false - 不是
     * */
    public static boolean isLetter(char c) {
        // Matches exactly one ASCII letter or hyphen; the pattern is compiled on every call.
        String regex = "[a-zA-Z\\-]";
        String input = "" + c;
        return Pattern.matches(regex, input);
    }

    /**
     * 从给定的所有真实句子中获取当前正在显示的句子
     * */
    public List<LyricSentence> getCurrentShowSentenceList(LyricData lrcData, List<LyricSentence> realSentences) {
        List<LyricSentence> ls = new ArrayList<LyricSentence>();
        for (int i = 0; i < realSentences.size(); i++) {
            LyricSentence realSentence = realSentences.get(i);
            // Compares against the source sentence index, so all lines of the current sentence are
            // returned in list order.
            if (realSentence.getIndex() == lrcData.getCurrentSentenceIndex()) {
                ls.add(realSentence);
            }
        }
        return ls;
    }

    /**
     * 分析并且获取能显示的所有真实歌词句子集合
     * 
     * @param maxWidth
     *            每行字符串显示宽度
     * @param paint
     *            画笔，用来计算文字显示尺寸
     * @return 所有真实句子列表
     * */
    public List<LyricSentence> getRealSentence(LyricData lrcData, int maxWidth, Paint paint) {
        List<LyricSentence> realSentences = new ArrayList<LyricSentence>();
        List<Sentence> sentences = lrcData.getAllSentences();
        Iterator<Sentence> iter = sentences.iterator();
        while (iter.hasNext()) {
            Sentence s = iter.next();
            ArrayList<LyricSentence> list = new ArrayList<LyricHelper.LyricSentence>();
            installRealSentences(s, list, maxWidth, paint);

            // 折行后把最后两行的单词平均分配
            if (list.size() > 1) {
                LyricSentence l1 = list.remove(list.size() - 2);
                LyricSentence l2 = list.remove(list.size() - 1);
                ArrayList<Word> arrayList = new ArrayList<Word>();
                arrayList.addAll(l1.getWords());
                arrayList.addAll(l2.getWords());
                LyricSentence lrca = getLyricSentence(arrayList, 0, arrayList.size() / 2);
                lrca.setIndex(l1.getIndex());
                LyricSentence lrcb = getLyricSentence(arrayList, arrayList.size() / 2, arrayList.size());
                lrcb.setIndex(l2.getIndex());
                list.add(lrca);
                list.add(lrcb);
            }
            realSentences.addAll(list);
        }
        /** 设置句子实际索引 */
        for (int i = 0; i < realSentences.size(); i++) {
            LyricSentence ls = realSentences.get(i);
            ls.setRealindex(i);
        }
        return realSentences;
    }

    /** 获取歌词句子的显示实际行数 */
    public int getSentennceLineNum(List<LyricSentence> sentenceList, int sindex) {
        int num = 0;
        for (int i = 0; i < sentenceList.size(); i++) {
            LyricSentence s = sentenceList.get(i);
            // Counts the lines cut from the sentence with index sindex.
            if (s.getIndex() == sindex) {
                num++;
            }
        }
        return num;
    }

    public LyricSentence getShowLyricSentence(LyricData lrcData, List<LyricSentence> sentenceList) {
        int index = getShowLyricSentenceIndex(lrcData, sentenceList);
        // An index of -1 from the search means no line holds the current word.
        return index < 0 ? null : sentenceList.get(index);
    }

    public int getShowLyricSentenceIndex(LyricData lrcData, List<LyricSentence> sentenceList) {
        int sIndex = lrcData.getCurrentSentenceIndex();
        int wIndex = lrcData.getCurrentWordIndex();
        int index = -1;
        int tempIndex = 0;
        for (int i = 0; i < sentenceList.size(); i++) {
            LyricSentence s = sentenceList.get(i);
            if (s.getIndex() == sIndex) {
                // tempIndex counts the words in earlier lines of the same sentence, so this checks
                // whether the current word falls in this line. With lines of 4 and 3 words and
                // word index 5, the first line covers 0..3 and the second covers 4..6, so the
                // second is chosen; no match leaves -1.
                if ((tempIndex + s.getWords().size() - 1) >= wIndex) {
                    index = i;
                    break;
                }
                tempIndex += s.getWords().size();
            }
        }
        return index;
    }

}
