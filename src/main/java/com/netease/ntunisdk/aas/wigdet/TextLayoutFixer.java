/*
 * Rewraps a TextView's text so that a paragraph's last line is not left with one or two stray
 * characters. The text is split at each newline into span-keeping builders, and each paragraph is
 * laid out with a StaticLayout at the view's content width. When a last line holds one character,
 * or two characters ending in full-width punctuation, a newline is inserted earlier in that
 * paragraph. The builders are then rejoined with newlines and set back on the view. Since the
 * method reads getWidth(), the view must already be laid out.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 最后一行过短时提前换行, 避免标点符号单独成行
 */
public abstract class TextLayoutFixer {

    public static void fixPunctuationWrap(TextView textView) {
        CharSequence charSequence = textView.getText();
        if(TextUtils.isEmpty(charSequence)){
            return;
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(charSequence);
        String[] split = stringBuilder.toString().split("\n");
        ArrayList<SpannableStringBuilder> builderList = new ArrayList<>();

        // 分割
        int splitChar = '\n';
        int startIndex = 0;
        for (int index = 0; index < stringBuilder.length(); index++) {
            char curCh = stringBuilder.charAt(index);
            if (curCh == splitChar) {
                SpannableStringBuilder itemBuilder = new SpannableStringBuilder(stringBuilder, startIndex, index);
                builderList.add(itemBuilder);
                startIndex = index + 1;
            }

        }
        builderList.add(new SpannableStringBuilder(stringBuilder, startIndex, stringBuilder.length()));

        // 只处理成功分割的情况
        if (split.length == builderList.size()) {

            boolean changed = false;
            for (int index = 0; index < split.length; index++) {

                String curStr = split[index];
                TextPaint paint = textView.getPaint();

                // Width available for text, with horizontal padding removed.
                int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                StaticLayout layout = new StaticLayout(curStr, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);

                int lastLineStart = layout.getLineStart(layout.getLineCount() - 1);
                int lastLineEnd = layout.getLineEnd(layout.getLineCount() - 1);
                String lastLineText = curStr.substring(lastLineStart, lastLineEnd);
                LineInfo lastLineInfo = new LineInfo(lastLineStart, lastLineEnd, lastLineText, layout.getLineCount());
                String msg = "split=" + split[index] + " lastLineText=" + lastLineInfo;
                AasLog.logger.d(AasLog.formatLog("AAS-UI", msg));

                // disVal is the last line's length; for example, a 20-character paragraph that
                // wraps after 18 characters leaves disVal 2.
                int disVal = lastLineEnd - lastLineStart;
                if (disVal != 0 && disVal <= 2 && layout.getLineCount() > 0) {
                    char endTag = lastLineText.charAt(lastLineText.length() - 1);
                    if(disVal == 2){ // 两个字符时只处理以全角符号结尾的情况
                        // A two-character tail is moved only if it ends in CJK symbols and
                        // punctuation (U+3000 to U+303F) or halfwidth and fullwidth forms (U+FF00
                        // to U+FFEF).
                        if(!((endTag >= 0x3000 && endTag <= 0x303F) || (endTag >= 0xFF00 && endTag <= 0xFFEF))){
                            continue;
                        }
                    }

                    char s;
                    // The loop walks back from the previous line's last character over full-width
                    // marks, so the break lands before the character that the punctuation follows.
                    // For example, a previous line ending in "字，" with "。" on the last line gives
                    // begin at '字' and a new last line "字，。". If the scan goes more than three
                    // characters back, it falls back to moving just one character.
                    int begin = lastLineStart - 1;
                    String curStr1 = split[index];
                    while (begin > 0) {
                        s = curStr1.charAt(begin);
                        if ((s >= 0x3000 && s <= 0x303F) || (s >= 0xFF00 && s <= 0xFFEF)) { // 全角符号
                            begin--;
                            if (lastLineInfo.start - begin > 3) {
                                begin = lastLineInfo.start - 1;
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // 前面没有可以换行的位置
                    if (begin < 1) {
                        continue;
                    }

                    String msg2 = "insert between " + split[index].charAt(begin - 1) + " and " + split[index].charAt(begin);
                    AasLog.logger.d(AasLog.formatLog("AAS-UI", msg2));

                    SpannableStringBuilder curBudiler = builderList.get(index);
                    // The index is valid in the builder because, with the counts matched, each
                    // builder holds exactly the characters of split[index].
                    curBudiler.insert(begin, "\n");
                    changed = true;
                }

            }

            // Unchanged text is set back as the span-keeping copy, so spans survive either way.
            if (changed) {
                stringBuilder = new SpannableStringBuilder();
                for (int i = 0; i < builderList.size(); i++) {
                    SpannableStringBuilder spannableStringBuilder = builderList.get(i);
                    stringBuilder.append(spannableStringBuilder);

                    if (i < builderList.size() - 1) {
                        stringBuilder.append("\n");
                    }
                }
            }
        }

        textView.setText(stringBuilder);
    }

}
