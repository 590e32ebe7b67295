package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Arrays;

class CharacterSet
// Currently used to implement NSCharacterSet functionality. Extend as needed.
{
    /**
     * The second argument is a regular expression for String.split; it must match the same
     * characters as the first.
     */
    public static CharacterSet newlineCharacterSet = new CharacterSet("\r\n", "[\\r\\n]");
    public static CharacterSet whitespaceCharacterSet = new CharacterSet(" \t", "[ \\t]");

    private String characters;
    private String regEx;

    private CharacterSet(String characters, String regEx)
    // CharacterSet names the characters it recognises and a regular
    // expression that can be used for splitting strings
    {
        this.characters = characters;
        this.regEx = regEx;
    }

    public boolean characterIsMember(char character)
    // Return true if character is a member of this character set...
    {
        // A char that is not a member gives false; the list only holds single characters.
        return characters.contains(String.valueOf(character));
    }

    public ArrayList splitStringWithSet(String string)
    // Return the elements of the passed string split according to
    // this character set
    {
        // String.split drops trailing empty strings, while empty strings between adjacent
        // separators, such as "\r\n", stay in the result.
        return new ArrayList(Arrays.asList(string.split(regEx)));
    }
}
