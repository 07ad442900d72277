package com.melraro.nms.common.vyatta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class represents an configuration node in the Vyatta logic hierarchical
 * structure.
 */
public class ConfigNode {
    /**
     * Shared sentinel returned by the s* lookups so call chains never see null. It has no
     * children, so any lookup on it returns null or an empty list.
     */
    private static final ConfigNode EMPTY_NODE = new ConfigNode("", "");

    private String key;
    private String value;
    /**
     * Stays null until the first add. list() treats null as no children.
     */
    private List<ConfigNode> children;

    /**
     * Constructor.
     *
     * @param key key
     * @param value value
     */
    protected ConfigNode(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Constructor. The value is set to empty string.
     *
     * @param key key
     */
    protected ConfigNode(String key) {
        this(key, "");
    }

    /**
     * Gets this config node key.
     *
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets this config node value.
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets a list with all the child nodes of <code>this</code>.
     *
     * @return a list with all the child nodes of <code>this</code>.
     */
    public List<ConfigNode> list() {
        // Returns a copy, so callers cannot change this node's children through it.
        return children == null
            ? Collections.<ConfigNode>emptyList()
            : new ArrayList<ConfigNode>(children);
    }

    /**
     * Gets a list with all the child nodes of <code>this</code> that have a key
     * equals to <code>key</code>.
     *
     * @param key key that all child nodes in the returned list must have
     * @return a list with all the child nodes of <code>this</code> that have a key
     *         equals to <code>key</code>.
     */
    public List<ConfigNode> list(String key) {
        return list(key, true);
    }

    /**
     * Gets a list with all the child nodes that have a value equals to
     * <code>value</code>.
     *
     * @param value value that all child nodes in the returned list must have
     * @return a list with all the child nodes that have a value equals to
     *         <code>value</code>.
     */
    public List<ConfigNode> listv(String value) {
        return list(value, false);
    }

    /**
     * Gets the first child node found that has a key equals to <code>key</code>
     * and a value equals to <code>value</code>.
     *
     * @param key key
     * @param value value
     * @return the first child node found that has a key equals to <code>key</code>
     *         and a value equals to <code>value</code>.
     */
    public ConfigNode get(String key, String value) {
        return get(key, value, true, true);
    }

    /**
     * Gets the first child node found that has a key equals to <code>key</code>.
     *
     * @param key key
     * @return the first child node found that has a key equals to <code>key</code>.
     */
    public ConfigNode get(String key) {
        // The "" value is passed only to fill the slot. With checkSecondary false it is never
        // compared.
        return get(key, "", true, false);
    }

    /**
     * Gets the first child node found that has a value equals to <code>value</code>.
     *
     * @param value value that the child node must have
     * @return the first child node found that has a value equals to <code>value</code>.
     */
    public ConfigNode getv(String value) {
        return get(value, "", false, false);
    }

    /**
     * Follows a path of child nodes. Each element is either a key, a key and a value
     * separated by whitespace, or a value preceded by whitespace.
     *
     * @param path path elements
     * @return the node at the end of the path, or <code>null</code> if it does not exist
     */
    public ConfigNode jump(String... path) {
        ConfigNode node = null;

        // A null or empty path returns null, not this node.
        if (path != null && path.length > 0) {
            ConfigNode currentNode = this;
            String[] key;

            // The walk stops at the first step that finds no node, and null is returned.
            for (int index = 0; index < path.length && currentNode != null; index++) {
                // "ethernet eth1" splits into a key and a value. " eth1" splits into "" and
                // "eth1", so leading whitespace means a lookup by value. Three or more parts end
                // the walk with null.
                key = path[index].split("\\s+");

                if (key.length == 1) {
                    currentNode = currentNode.get(key[0]);
                } else if (key.length == 2) {
                    currentNode = key[0].isEmpty() ? currentNode.getv(key[1]) : currentNode.get(key[0], key[1]);
                } else {
                    currentNode = null;
                }
            }

            node = currentNode;
        }

        return node;
    }

    /**
     * The s* variants return EMPTY_NODE where the plain ones return null.
     */
    public ConfigNode sget(String key, String value) {
        ConfigNode node = get(key, value);
        return node != null ? node : EMPTY_NODE;
    }

    public ConfigNode sget(String key) {
        ConfigNode node = get(key);
        return node != null ? node : EMPTY_NODE;
    }

    public ConfigNode sgetv(String value) {
        ConfigNode node = getv(value);
        return node !=null ? node : EMPTY_NODE;
    }
    public ConfigNode sjump(String... path) {
        ConfigNode node = jump(path);
        return node != null ? node : EMPTY_NODE;
    }

    /**
     * With onlyChildren the node's own line and braces are skipped. Its children are written at
     * initialIndentation.
     */
    public String toString(String initialIndentation, String indentationIncrement, boolean useCurlyBrackets, boolean onlyChildren) {
        return toString(new StringBuilder(), initialIndentation, indentationIncrement, useCurlyBrackets, onlyChildren).toString();
    }

    public String toString(String indentation, boolean useCurlyBrackets, boolean onlyChildren) {
        return toString("", indentation, useCurlyBrackets, onlyChildren).toString();
    }

    public String toString(String indentation, boolean useCurlyBrackets) {
        return toString(indentation, useCurlyBrackets, false).toString();
    }

    /**
     * Creates a string representation of <code>this</code> node and all its
     * descendants.
     *
     * @return the string representation.
     */
    @Override
    public String toString() {
        return toString("", "    ", true, false);
    }

    /**
     * All top-level entries become children of one root node keyed "Vyatta Configuration".
     */
    public static ConfigNode parse(String config) {
        return new Parser(new Scanner(config).scan()).parse();
    }

    public static ConfigNode emtpyNode() {
        return EMPTY_NODE;
    }

    /**
     * Adds the specified child node to <code>this</code> node.
     *
     * @param child child node to add
     */
    private void add(ConfigNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Gets a list with all the child nodes of <code>this</code> that have a key
     * or value equals to <code>primary</code>, according to <code>useKey</code>.
     *
     * @param primary key or value that all child nodes in the returned list must have
     * @param useKey <code>true</code> to compare keys, <code>false</code> to compare values
     *
     * @return a list with all the child nodes of <code>this</code> that have a
     *         key or value equals to <code>primary</code>, according to <code>useKey</code>.
     */
    private List<ConfigNode> list(String primary, boolean useKey) {
        List<ConfigNode> nodes = null;

        for (ConfigNode child : list()) {
            if (primary.equals(useKey ? child.getKey() : child.getValue())) {
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }
                nodes.add(child);
            }
        }

        return nodes != null ? nodes : Collections.<ConfigNode>emptyList();
    }

    /**
     * Compares key or value first, by useKeyAsPrimary. With checkSecondary it also compares the
     * other field. Returns the first match in insertion order.
     */
    private ConfigNode get(String primary, String secondary,
                           boolean useKeyAsPrimary, boolean checkSecondary) {
        for (ConfigNode child : list()) {
            if (primary.equals(useKeyAsPrimary ? child.getKey() : child.getValue()) &&
                (!checkSecondary ||
                 secondary.equals(useKeyAsPrimary ? child.getValue() : child.getKey()))) {
                return child;
            }
        }

        return null;
    }

    private StringBuilder toString(StringBuilder builder, String initialIndentation,
                                   String indentationIncrement,
                                   boolean useCurlyBrackets,
                                   boolean onlyChildren) {
        if (!onlyChildren) {
            builder.append(initialIndentation).append(getKey());

            if (!getValue().isEmpty()) {
                builder.append(" ").append(getValue());
            }
        }

        List<ConfigNode> children = list();

        if (!children.isEmpty()) {
            if (useCurlyBrackets && !onlyChildren) {
                builder.append(" {\n");
            }

            // With braces, indentation grows by one increment per level. Without braces, every
            // child gets just indentationIncrement, so nesting is not deepened.
            String childIndentation = onlyChildren
                ? initialIndentation
                : (useCurlyBrackets
                    ? initialIndentation + indentationIncrement
                    : indentationIncrement);

            for (int i = 0; i < children.size(); i++) {
                children.get(i).toString(builder, childIndentation,
                                         indentationIncrement, useCurlyBrackets, false);

                // In brace mode siblings are separated by newlines. No newline follows the last
                // sibling, because the closing brace adds its own.
                if (useCurlyBrackets && i < children.size() - 1) {
                    builder.append("\n");
                }
            }

            if (useCurlyBrackets && !onlyChildren) {
                builder.append("\n")
                       .append(initialIndentation)
                       .append("}");
            }
        }

        return builder;
    }

    public static void main(String[] args) throws IOException {
        String config =
            "entitlement {\n" +
            "    entitlement-key ****************\n" +
            "    password ****************\n" +
            "    username operator-demo.example\n" +
            "}\n" +
            "interfaces {\n" +
            "    ethernet eth0 {\n" +
            "        address 192.168.253.83/24\n" +
            "        hw-id 00:90:fb:29:66:f9\n" +
            "        qos-policy {\n" +
            "        }\n" +
            "    }\n" +
            "    ethernet eth1 {\n" +
            "        address 192.168.30.1/24\n" +
            "        hw-id 00:90:fb:29:66:f8\n" +
            "        qos-policy {\n" +
            "            out OFFICE\n" +
            "        }\n" +
            "    }\n" +
            "}";
        ConfigNode node = parse(config);

        System.out.println(node.toString());
        System.out.println("Main nodes:");

        for (ConfigNode subKey : node.list()) {
            System.out.println("    " + subKey.getKey());
        }

        System.out.println("\nInterfaces:");

        for (ConfigNode iface : node.get("interfaces").list("ethernet")) {
            System.out.println("    " + iface.getKey() + " - " + iface.getValue());
        }

        System.out.println();
        System.out.println("eth0 address: " + node.get("interfaces").get("ethernet", "eth0")
                                                 .get("address")
                                                 .getValue());
        System.out.println("eth1 address: " + node.jump("interfaces", "ethernet eth1", "address").getValue());
        System.out.println("eth1 address: " + node.jump("interfaces ", " eth1", "address").getValue());
    }

    public static class Token {
        public static final int ID = 0;
        public static final int LCB = 1;
        public static final int RCB = 2;
        public static final int NL = 3;

        private int type;
        private String lexeme;

        public Token(int type, String lexeme) {
            this.type = type;
            this.lexeme = lexeme;
        }

        public int getType() {
            return type;
        }

        public String getLexeme() {
            return lexeme;
        }
    }

    public static class Scanner {
        private static final int STATE_ACCEPT_CONSUME = -2;
        private static final int STATE_ACCEPT = -1;
        private static final int STATE_BEGIN = 0;
        private static final int STATE_ID = 1;
        private static final int STATE_CB = 2;
        private static final int STATE_QUOTE = 3;

        private static final int ID = 0;
        private static final int CB = 1;
        private static final int QUOTE = 2;
        private static final int NL = 3;
        private static final int WHITE = 4;

        /**
         * Transition table. Rows are states and columns are character classes. ACCEPT ends a token
         * before the current character. ACCEPT_CONSUME includes it, so a closing quote stays in
         * the lexeme. Braces are single-character tokens because CB accepts on anything.
         */
        private static final int[][] STATES = {
            /*             ID            CB            QUOTE                 NL            WHITE */
            /* BEGIN */  { STATE_ID,     STATE_CB,     STATE_QUOTE,          STATE_BEGIN,  STATE_BEGIN  },
            /* ID    */  { STATE_ID,     STATE_ACCEPT, STATE_ACCEPT,         STATE_ACCEPT, STATE_ACCEPT },
            /* CB    */  { STATE_ACCEPT, STATE_ACCEPT, STATE_ACCEPT,         STATE_ACCEPT, STATE_ACCEPT },
            /* QUOTE */  { STATE_QUOTE,  STATE_QUOTE,  STATE_ACCEPT_CONSUME, STATE_QUOTE,  STATE_QUOTE  }
        };

        private String config;

        public Scanner(String config) {
            this.config = config;
        }

        public List<Token> scan() {
            List<Token> tokens = new ArrayList<>();
            int lexemeBegin = 0, state = STATE_BEGIN, charType, oldState, tokenType = -1;
            boolean consumeChar;
            String lexeme;

            for (int i = 0; i < config.length(); i++) {
                charType = getCharType(config.charAt(i));
                oldState = state;
                // A lexeme starts at the character that leaves BEGIN. Whitespace and newlines in
                // BEGIN keep moving the start forward.
                lexemeBegin = state == STATE_BEGIN ? i : lexemeBegin;
                state = STATES[state][charType];

                if (state == STATE_ACCEPT || state == STATE_ACCEPT_CONSUME) {
                    consumeChar = state == STATE_ACCEPT_CONSUME;
                    lexeme = config.substring(lexemeBegin, consumeChar ? i + 1 : i);
                    tokenType = getTokenType(oldState, lexeme);
                    tokens.add(new Token(tokenType, lexeme));
                    state = STATE_BEGIN;

                    if (!consumeChar) {
                        // The character that ended the token was not part of it. It is scanned
                        // again from BEGIN.
                        i--;
                    }
                } else if (state == 0 && charType == NL && tokenType == ID) {
                    lexeme = config.substring(lexemeBegin, i + 1);
                    tokens.add(new Token(Token.NL, lexeme));
                }
            }

            if (state != STATE_BEGIN) {
                // Input ended inside a token, which is emitted as it stands.
                lexeme = config.substring(lexemeBegin);
                tokens.add(new Token(getTokenType(state, lexeme), lexeme));
            }

            if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == Token.ID) {
                // A last line with no trailing newline still ends its node.
                tokens.add(new Token(Token.NL, ""));
            }

            return tokens;
        }

        private int getCharType(char character) {
            int charType = ID;

            if (character == '{' ||
                character == '}') {
                charType = CB;
            } else if (character == '"') {
                charType = QUOTE;
            } else if (character == '\n') {
                charType = NL;
            } else if (Character.isWhitespace(character)) {
                charType = WHITE;
            }

            return charType;
        }

        /**
         * Quoted lexemes keep their quotes and are typed as ID.
         */
        private int getTokenType(int state, String lexeme) {
            int tokenType = Token.ID;

            if (state == STATE_CB) {
                tokenType = "{".equals(lexeme) ? Token.LCB : Token.RCB;
            }

            return tokenType;
        }
    }

    public static class Parser {
        private List<Token> tokens;

        public Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        public ConfigNode parse() {
            ConfigNode node = new ConfigNode("Vyatta Configuration");
            ListIterator<Token> iterator = tokens.listIterator();

            while (iterator.hasNext()) {
                node(node, iterator);
            }

            return node;
        }

        private void node(ConfigNode parent, ListIterator<Token> iterator) {
            String key;
            StringBuilder value;
            int count;
            ConfigNode child;

            // Each call first advances the iterator. The caller must leave it just before the
            // first token of this level.
            next(iterator);

            while (matches(current(iterator), Token.ID)) {
                key = current(iterator).getLexeme();
                value = new StringBuilder();
                next(iterator);
                count = 0;

                while (matches(current(iterator), Token.ID)) {
                    // Every ID after the key is joined into the value with single spaces, e.g.
                    // "ethernet eth0" gives key "ethernet" and value "eth0".
                    if (count++ > 0) {
                        value.append(" ");
                    }
                    value.append(current(iterator).getLexeme());
                    next(iterator);
                }

                child = new ConfigNode(key, value.toString());
                parent.add(child);

                if (matches(current(iterator), Token.LCB)) {
                    next(iterator);

                    if (matches(current(iterator), Token.ID)) {
                        // Steps back so the recursive call, which starts by advancing, lands on
                        // this ID. An empty block "{ }" skips the recursion.
                        iterator.previous();
                        node(child, iterator);
                    }

                    // Moves past the closing brace of the block.
                    next(iterator);
                } else if (matches(current(iterator), Token.NL)) {
                    next(iterator);
                }
            }
        }

        private boolean matches(Token token, int... types) {
            boolean matches = false;

            if (token != null) {
                for (int type : types) {
                    // The assignment keeps the result of the last comparison so the loop can stop
                    // on the first match.
                    if (matches = token.getType() == type) {
                        break;
                    }
                }
            }

            return matches;
        }

        private Token next(Iterator<Token> iterator) {
            return iterator.hasNext() ? iterator.next() : null;
        }

        /**
         * Returns the token last returned by stepping back and forward again, or null when the
         * iterator holds no tokens.
         */
        private Token current(ListIterator<Token> iterator) {
            if (iterator.hasPrevious()) {
                iterator.previous();
            }

            return iterator.hasNext() ? iterator.next() : null;
        }
    }
}
