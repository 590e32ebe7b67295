/*
 * Finds successive occurrences of a search phrase in HTML markup, ignoring case, and reports each
 * one as character ranges of the markup. initWithNeedle lowercases the phrase and the markup and
 * sets up the buffers. Each nextMatch call then resumes one left-to-right state machine from where
 * the last call stopped. The scan skips tags, quoted attribute values, comments and script or
 * style content, and matches only text after an opening body tag. A match that crosses tags is
 * split into one range per text run, so the markup between the pieces is never included.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;

public class MarkupSearcher
{
  /**
   * Returns this without setting any search state, so nextMatch finds nothing until initWithNeedle
   * has been called.
   */
  protected Object init()
  {
    return this;
  }

  /**
   * Sets the needle, haystack and marks buffer but leaves the scan position, markup state, match
   * counters and body, script and style flags as they are; on a new instance these start at zero
   * and false.
   */
  public Object initWithNeedle(String needle, String haystack)
  {
    if (this != null) {
      //
      // In order to locate matching phrases in HTML markup we need to unify whitespace
      //

      needle = needle.toLowerCase();
      haystack = haystack.toLowerCase();
      this.needleChars = StringUtils.stringWithNormalisedWhitespace(needle).toCharArray();
      // An empty normalised needle is stored as null, which makes nextMatch return null at once.
      this.needleChars = this.needleChars.length != 0 ? this.needleChars : null;
      this.haystackChars = haystack.toCharArray();
      this.haystackLength = haystack.length();
      // Two slots per range, a start and an exclusive end, sized from the needle's length before
      // whitespace normalisation.
      this.marks = new int[needle.length() * 2];
      this.firstSpaceIdx = -1;
    }

    return this;
  }

  public ArrayList nextMatch()
  {
    ArrayList markRanges = null;

    //
    // Search of lower-cased markup text inside the body, skipping tags, comments,
    // script and style content. Returns the ranges of the next match, split at tags.
    //

    if (this.needleChars != null && this.haystackChars != null) {
      // index lives in a field, so the next call continues right after the last match instead of
      // rescanning from the start.
      while (this.index < this.haystackLength) {
        if (this.state == 0) {
          if (this.haystackChars[this.index] == '<') {
            //
            // Tags are only examined outside "script" and "style" elements,
            // or when they are closing tags.
            //
            if (!this.script && !this.style || this.index + 1 < this.haystackLength && this.haystackChars[this.index + 1] == '/') {
              //
              // Close an open mark range at the tag, or drop it if it
              // only contains whitespace.
              //
              if (this.markCount != 0 && this.markCount % 2 == 1) {
                // A range reopened after a tag at a whitespace character, with another tag
                // straight after, covers only whitespace and is discarded rather than closed.
                if (this.isWhiteSpaceFrom(this.marks[this.markCount - 1], this.index)) {
                  this.markCount--;
                } else {
                  this.marks[this.markCount++] = this.index;
                }
              }

              // Only the tag-name prefix is inspected here; the rest of the tag, up to its '>', is
              // consumed in state 1.
              this.state = 1;

              if (this.index + 4 < this.haystackLength && this.haystackChars[this.index + 1] == '!' && this.haystackChars[this.index + 2] == '-' && this.haystackChars[this.index + 3] == '-') {
                this.state = 3; // comment
              } else if (this.index + 5 < this.haystackLength && this.haystackChars[this.index + 1] == 'b' && this.haystackChars[this.index + 2] == 'o' && this.haystackChars[this.index + 3] == 'd' && this.haystackChars[this.index + 4] == 'y') {
                // The character after the name must be '>' or whitespace, so a tag such as <bodyx>
                // does not set the flag.
                if (this.haystackChars[this.index + 5] == '>' || this.isWhiteSpace(this.haystackChars[this.index + 5])) {
                  this.body = true;
                }
              } else if (this.index + 7 < this.haystackLength && this.haystackChars[this.index + 1] == 's' && this.haystackChars[this.index + 2] == 'c' && this.haystackChars[this.index + 3] == 'r' && this.haystackChars[this.index + 4] == 'i' && this.haystackChars[this.index + 5] == 'p' && this.haystackChars[this.index + 6] == 't') {
                if (this.haystackChars[this.index + 7] == '>' || this.isWhiteSpace(this.haystackChars[this.index + 7])) {
                  this.script = true;
                }
              } else if (this.index + 8 < this.haystackLength && this.haystackChars[this.index + 1] == '/' && this.haystackChars[this.index + 2] == 's' && this.haystackChars[this.index + 3] == 'c' && this.haystackChars[this.index + 4] == 'r' && this.haystackChars[this.index + 5] == 'i' && this.haystackChars[this.index + 6] == 'p' && this.haystackChars[this.index + 7] == 't') {
                if (this.haystackChars[this.index + 8] == '>' || this.isWhiteSpace(this.haystackChars[this.index + 8])) {
                  this.script = false;
                }
              } else if (this.index + 6 < this.haystackLength && this.haystackChars[this.index + 1] == 's' && this.haystackChars[this.index + 2] == 't' && this.haystackChars[this.index + 3] == 'y' && this.haystackChars[this.index + 4] == 'l' && this.haystackChars[this.index + 5] == 'e') {
                if (this.haystackChars[this.index + 6] == '>' || this.isWhiteSpace(this.haystackChars[this.index + 6])) {
                  this.style = true;
                }
              } else if (this.index + 7 < this.haystackLength && this.haystackChars[this.index + 1] == '/' && this.haystackChars[this.index + 2] == 's' && this.haystackChars[this.index + 3] == 't' && this.haystackChars[this.index + 4] == 'y' && this.haystackChars[this.index + 5] == 'l' && this.haystackChars[this.index + 6] == 'e' && (this.haystackChars[this.index + 7] == '>' || this.isWhiteSpace(this.haystackChars[this.index + 7]))) {
                this.style = false;
              }
            }
          } else if (this.body && !this.script && !this.style) {
            //
            // Re-open a mark range after a tag inside a match
            //
            if (this.markCount != 0 && this.markCount % 2 == 0) {
              this.marks[this.markCount++] = this.index;
            }

            boolean match = false;

            // A needle space matches a run of haystack whitespace; the loop consumes the run and
            // continue skips the index++ at the bottom, so the next needle character is compared
            // with the first non-whitespace character.
            if (this.needleChars[this.matchLength] == ' ') {
              //
              // Remember where whitespace in the match begins
              //
              if (this.firstSpaceIdx == -1 && this.index != 0 && this.matchLength != 0 && this.haystackChars[this.index - 1] == this.needleChars[this.matchLength - 1]) {
                // Recorded only when the previous haystack character matched the previous needle
                // character, that is, while a match is under way.
                this.firstSpaceIdx = this.index;
              }

              while (this.index < this.haystackLength && this.isWhiteSpace(this.haystackChars[this.index])) {
                this.index++;
              }

              this.matchLength++;
              continue;
            } else {
              match = this.needleChars[this.matchLength] == this.haystackChars[this.index];

              this.matchLength++;
            }

            //
            // A space in the needle must match at least one whitespace character
            //
            if (this.firstSpaceIdx != -1) {
              // Example with needle "a b" and markup "<body>ab a  b": at index 7 no whitespace was
              // skipped, so firstSpaceIdx 7 equals index and the match fails; later 'a' at 9
              // matches, spaces 10 and 11 are skipped, 'b' at 12 matches, and the range {9, 13} is
              // returned.
              if (this.index == this.firstSpaceIdx) {
                match = false;
              }

              this.firstSpaceIdx = -1;
            }

            if (!match) {
              // On a mismatch after a partial match the current character is retried as a new
              // start; earlier overlap is not rescanned.
              boolean retry = this.markCount != 0;
              this.matchLength = 0;
              this.markCount = 0;
              if (retry) {
                continue;
              }
            } else {
              // The first matched character opens the first range.
              if (this.markCount == 0) {
                this.marks[this.markCount++] = this.index;
              }

              if (this.matchLength == this.needleChars.length) {
                // index moves past the last matched character before it is stored as the exclusive
                // end, so the next call resumes after this match.
                this.index++;
                this.marks[this.markCount++] = this.index;
                markRanges = new ArrayList<>(this.markCount / 2);

                //
                // Build array of ranges for the match
                //
                for (int n = 0; n < this.markCount; n += 2) {
                  // The pair is {start, end} with end exclusive; the expression reduces to marks[n
                  // + 1].
                  int[] range = new int[] { this.marks[n], this.marks[n] + (this.marks[n + 1] - this.marks[n])};
                  markRanges.add(range);
                }

                this.matchLength = 0;
                this.markCount = 0;
                return markRanges;
              }
            }
          }
        } else // in tag
        if (this.state == 1) {
          if (this.haystackChars[this.index] == '>') {
            this.state = 0; // looking for next tag
          } else
          if (this.haystackChars[this.index] == '"' || this.haystackChars[this.index] == '\'' || this.haystackChars[this.index] == '`') {
            this.state = 2; // looking for closing attribute quote
            this.quote = this.haystackChars[this.index];
          }
        } else // looking for closing attribute quote
        if (this.state == 2) {
          if (this.haystackChars[this.index] == this.quote) {
            this.state = 1; // in tag
          }
        } else // looking for -->
        if (this.state == 3 && this.index + 2 < this.haystackLength && this.haystackChars[this.index] == '-' && this.haystackChars[this.index + 1] == '-' && this.haystackChars[this.index + 2] == '>') {
          // Moves to the '>' of "-->"; the index++ below then steps past it.
          this.index += 2;
          this.state = 0;
        }

        this.index++;
      }
    }

    return markRanges;
  }

  /**
   * Also returns true for an empty range, where startIdx equals endIdx.
   */
  private boolean isWhiteSpaceFrom(int startIdx, int endIdx)
  {
    for (int wsi = startIdx; wsi < endIdx; wsi++) {
      if (!this.isWhiteSpace(this.haystackChars[wsi])) {
        return false;
      }
    }

    return true;
  }

  private boolean isWhiteSpace(char c)
  {
    // Only space, tab, carriage return and line feed count; any other whitespace character is
    // compared as an ordinary character.
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
  }

  //
  // Search data
  //

  private char[] needleChars;
  private char[] haystackChars;
  private int haystackLength;
  /**
   * Alternating start and end indices for the current partial match; an odd markCount means the
   * last range is still open.
   */
  private int[] marks;
  private int markCount;
  /**
   * -1 when unset, otherwise the haystack index where a needle space began to be matched.
   */
  private int firstSpaceIdx;
  private int state; // markup states: text/inTag/inQuote/inComment
  /**
   * Number of needle characters consumed so far, spaces included.
   */
  private int matchLength;
  private boolean body; // in-body flag
  /**
   * Scan position, kept between nextMatch calls.
   */
  private int index;
  private boolean style; // in-style flag
  private boolean script; // in-script flag
  private char quote; // quote that opened the current attribute value
}
