/*
 * Reads a pull-parser stream that is positioned on a results element and builds a list of
 * BaselineRecord values, one for each baseline child. parseResults walks the children of results.
 * For each baseline it gathers the known child elements into locals that start at defaults, then
 * builds a record. Unknown elements at either level are consumed by skipElement. readText reads a
 * leaf element's text and leaves the parser on that element's end tag, which both loops depend on
 * so that the next call to next() reaches the following sibling. A number that fails to parse
 * drops only that baseline, and the parser is moved to its end tag so later baselines still load.
 */
package com.evterix.pt_mobile;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BaselineXmlParser {

    /**
     * Immutable values for one baseline; each field is set once by the constructor.
     */
    public static final class BaselineRecord {

        public final int baselineId;
        public final String ptVersion;
        public final int ptVersionCode;
        public final long dateSubmitted;
        public final String manufacturer;
        public final String phoneModel;
        public final double passmarkRating;
        public final double cpuRating;
        public final double g2dRating;
        public final double g3dRating;
        public final double diRating;
        public final double meRating;

        public BaselineRecord(int baselineId, String ptVersion, int ptVersionCode, long dateSubmitted, String manufacturer, String phoneModel, double passmarkRating, double cpuRating, double g2dRating, double g3dRating, double diRating, double meRating) {
            this.baselineId = baselineId;
            this.ptVersion = ptVersion;
            this.ptVersionCode = ptVersionCode;
            this.dateSubmitted = dateSubmitted;
            this.manufacturer = manufacturer;
            this.phoneModel = phoneModel;
            this.passmarkRating = passmarkRating;
            this.cpuRating = cpuRating;
            this.g2dRating = g2dRating;
            this.g3dRating = g3dRating;
            this.diRating = diRating;
            this.meRating = meRating;
        }
    }

    public static ArrayList<BaselineRecord> parseResults(XmlPullParser parser) throws IOException, XmlPullParserException {
        final ArrayList<BaselineRecord> baselineRecords = new ArrayList<>();

        // Throws XmlPullParserException unless the current event is a start tag named results;
        // passing null accepts any namespace.
        parser.require(XmlPullParser.START_TAG, null, "results");
        // Each child is consumed through its own end tag, so the first END_TAG reached here is the
        // closing tag of results.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equals("baseline")) {
                parser.require(XmlPullParser.START_TAG, null, "baseline");

                // A child element that is missing keeps its default: "Unknown" version, empty
                // strings, zero ratings, and -1 for id and version code.
                String ptVersion = "Unknown";
                long dateSubmitted = 0;
                String manufacturer = "";
                String phoneModel = "";
                double passmarkRating = 0;
                double cpuRating = 0;
                double g2dRating = 0;
                double g3dRating = 0;
                double diRating = 0;
                double meRating = 0;
                int baselineId = -1;
                int ptVersionCode = -1;
                // Stays null when a parse throws, which keeps the broken record out of the list.
                BaselineRecord record = null;
                // Depth of the baseline start tag; the recovery loop uses it to tell the
                // baseline's own end tag from a nested one.
                final int depth = parser.getDepth();

                try {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        final String name = parser.getName();
                        if (name.equals("baselineId")) {
                            // readText returns "" for an empty element such as <baselineId/>, and
                            // parseInt("") throws NumberFormatException, so that record is
                            // dropped.
                            baselineId = Integer.parseInt(readText(parser));
                        } else if (name.equals("ptVersion")) {
                            ptVersion = readText(parser);
                        } else if (name.equals("ptVerCode")) {
                            ptVersionCode = Integer.parseInt(readText(parser));
                        } else if (name.equals("dateSubmitted")) {
                            dateSubmitted = Long.parseLong(readText(parser));
                        } else if (name.equals("manufacturer")) {
                            manufacturer = readText(parser);
                        } else if (name.equals("PhoneModel")) {
                            phoneModel = readText(parser);
                        } else if (name.equals("passmarkRating")) {
                            passmarkRating = Double.parseDouble(readText(parser));
                        } else if (name.equals("cpuRating")) {
                            cpuRating = Double.parseDouble(readText(parser));
                        } else if (name.equals("g2dRating")) {
                            g2dRating = Double.parseDouble(readText(parser));
                        } else if (name.equals("g3dRating")) {
                            g3dRating = Double.parseDouble(readText(parser));
                        } else if (name.equals("diRating")) {
                            diRating = Double.parseDouble(readText(parser));
                        } else if (name.equals("meRating")) {
                            meRating = Double.parseDouble(readText(parser));
                        } else {
                            // Any unrecognised child, including one with nested elements, is
                            // consumed through its end tag.
                            skipElement(parser);
                        }
                    }
                    record = new BaselineRecord(baselineId, ptVersion, ptVersionCode, dateSubmitted, manufacturer, phoneModel, passmarkRating, cpuRating, g2dRating, g3dRating, diRating, meRating);
                } catch (NumberFormatException ex) {
                    // Ignore record: move on to its END_TAG, so the next record is read.
                    while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
                        parser.next();
                }

                if (record != null) {
                    baselineRecords.add(record);
                }
            } else {
                // Children of results other than baseline are consumed whole.
                skipElement(parser);
            }
        }

        return baselineRecords;
    }

    /**
     * Expects the parser on a leaf start tag and returns its text, or "" when the element has no
     * text.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An element with no text, such as <cpuRating/>, yields END_TAG at once, so "" is returned
        // and the parser already sits on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves from the text to the element's end tag, so callers continue from the right
            // place.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a start tag. It returns with the parser on the matching end tag.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Starts at 1 for the current element. For <a><b/></a>: b's start gives 2, b's end gives
        // 1, a's end gives 0 and the loop stops.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
