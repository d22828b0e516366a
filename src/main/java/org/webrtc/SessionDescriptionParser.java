/*
 * Parses SDP text into session header fields plus at most one audio and one video section, then
 * rebuilds the text with the origin line regenerated. parseSdp(String) drops candidate lines,
 * splits the text on "m=", sends the first chunk to parseBase and wraps each audio or video chunk
 * in a MediaSdp. The lines list is shared state: parseBase fills it, FilterBuilder.append adds to
 * it, and getModifiedSdp and getAttrs read it. FilterBuilder reads audio and video when it is
 * constructed, so create it only after parsing.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SessionDescriptionParser  {

    /**
     * Holds every header line in input order, including the o= and c= lines, so getModifiedSdp can
     * replay them.
     */
    public List<MediaSdpAttr> lines = new ArrayList<MediaSdpAttr>();

    public SessionDescription.Type type;
    public String description;
    /**
     * Set only by parseSdp(SessionDescription); parseSdp(String) leaves it 0.
     */
    public int callId;

    public String originUser;
    public String originId;
    public long originVersion;
    public String originAddr;
    public String connection;
    public MediaSdp audio;
    public MediaSdp video;

    /**
     * Splits only on CRLF. Each line is stored in out.lines whether or not it is also parsed into
     * a field.
     */
    public static void parseBase(String line, SessionDescriptionParser out){

        Scanner lineScanner = new Scanner(line);
        lineScanner.useDelimiter("\r\n");
        while(lineScanner.hasNext()){
            String lineStr = lineScanner.next();
            if(lineStr.startsWith("o=")){
                out.parseOrigin(lineStr.substring(2));
            }else if(lineStr.startsWith("c=")){
                out.parseConnectionLine(lineStr.substring(2));
            }
            out.lines.add(MediaSdpAttr.parseAttr(lineStr));
        }
        lineScanner.close();
    }

    /**
     * Keeps the third space-separated token: "IN IP4 <addr>" gives connection "<addr>". With fewer
     * than three tokens, Scanner.next throws NoSuchElementException.
     */
    private void parseConnectionLine(String lineStr) {
        Scanner scanner = new Scanner(lineStr);
        scanner.useDelimiter(" ");
        scanner.next();//IN
        scanner.next();//IP4
        connection = scanner.next();//dest
        scanner.close();
    }

    private MediaSdp parseMedia(String line, int index){
        return new MediaSdp(line, index);

    }

    /**
     * Example: "- 123 2 IN IP4 host" gives originUser "-", originId "123", originVersion 2 and
     * originAddr "host". A non-numeric version makes nextLong throw InputMismatchException. The
     * network and address types are discarded, and getModifiedSdp always writes "IN IP4".
     */
    private void parseOrigin(String lineStr) {

        Scanner originScanner = new Scanner(lineStr);
        originScanner.useDelimiter(" ");
        originUser = originScanner.next();
        originId = originScanner.next();
        originVersion = originScanner.nextLong();
        originScanner.next();//skip the "IN"
        originScanner.next();//skip IP4

        originAddr = originScanner.next();

        originScanner.close();
    }
    /**
     * Parses the text first, then copies type and callId, which the text-only overload cannot
     * supply.
     */
    public static SessionDescriptionParser parseSdp(SessionDescription src){
        SessionDescriptionParser out = parseSdp(src.description);
        out.setType(src.type);
        out.setCallId(src.callId);

        return out;

    }

    public static SessionDescriptionParser parseSdp(String src){
        SessionDescriptionParser out = new SessionDescriptionParser();
        // description keeps the filtered text, so getDescription returns it without the candidate
        // lines.
        out.description = removeVPSCandidates(src);
        Scanner scanner = new Scanner(out.description);
        scanner.useDelimiter("m=");
        // The first token is the session header, everything before the first "m=". Empty input
        // makes next() throw NoSuchElementException.
        String base = scanner.next();
        parseBase(base, out);
        // Counts the audio and video sections as they are met, so each gets its position as its
        // index. Audio then video gives 0 and 1; video then audio gives video 0 and audio 1. Other
        // media types are dropped and not counted.
        int callQuality = 0;
        while(scanner.hasNext()){
            // The consumed delimiter means each chunk begins with the media type, for example
            // "audio ...". A second audio chunk replaces the first but still uses up an index.
            String m = scanner.next();
            if(m.startsWith("audio")){
                out.audio = out.parseMedia(m, callQuality++);
            }else if(m.startsWith("video")){
                out.video = out.parseMedia(m, callQuality++);
            }
        }
        scanner.close();
        return out;
    }

    /**
     * Drops every CRLF-delimited line that contains the substring and puts CRLF after each kept
     * line. The result therefore always ends in CRLF, and empty input returns "".
     */
    public static String removeVPSCandidates(String in)
    {
            Scanner scanner = new Scanner(in);
            scanner.useDelimiter("\r\n");
            StringBuilder out = new StringBuilder();

            while(scanner.hasNext()){
                String nextLine = scanner.next();
                if(nextLine.contains("vps-candidate")){
                    continue;
                }
                out.append(nextLine);
                out.append("\r\n");
            }
            return out.toString();
    }

    public MediaSdp getAudioSdp() {
        return audio;
    }

    public MediaSdp getVideoSdp() {
        return video;
    }

    public SessionDescription getDescription() {
        return new SessionDescription(callId, type, description);
    }
    /**
     * Unlike getDescription, this rebuilds the text from the parsed fields and media sections.
     */
    public SessionDescription getModifiedDescription() {

        return new SessionDescription(callId, type, getModifiedSdp());

    }

    public FilterBuilder getFilterBuilder(){
        return new FilterBuilder();
    }

    /**
     * Rebuilds the SDP text, rewriting the origin line and appending the audio and video sections.
     */
    public String getModifiedSdp() {
        StringBuilder sdpOut = new StringBuilder();
        for(MediaSdpAttr attr :lines){
            // Non-origin lines are copied verbatim. The o= line is regenerated from the fields, so
            // changes to originUser, originId, originVersion or originAddr show up here.
            if(attr.getKey()!='o'){
                sdpOut.append(attr.getFullLine());
                sdpOut.append("\r\n");
            }else{
                sdpOut.append("o=");
                sdpOut.append(originUser);
                sdpOut.append(" ");
                sdpOut.append(getOriginId());
                sdpOut.append(" ");
                sdpOut.append(getOriginVersion());
                sdpOut.append(" ");
                sdpOut.append("IN IP4 ");
                sdpOut.append(getOriginAddress());
                sdpOut.append("\r\n");
            }
        }

        // Media sections always follow all header lines, audio before video, whatever their order
        // in the input.
        if(getAudioSdp()!=null)
            sdpOut.append(getAudioSdp().toString());
        if(getVideoSdp()!=null)
            sdpOut.append(getVideoSdp().toString());
        return sdpOut.toString();
    }

    /**
     * Returns a new list with only the header's a= lines. Media-level attributes live in MediaSdp
     * and are not included.
     */
    public List<MediaSdpAttr> getAttrs(){

        List<MediaSdpAttr> out = new ArrayList<MediaSdpAttr>();
        for(MediaSdpAttr attr : lines){
            if(attr.getKey() == 'a'){
                out.add(attr);
            }
        }
        return out;
    }

    public String getOriginAddress() {
        return originAddr;
    }

    public String getOriginId() {
        return originId;
    }

    public long getOriginVersion(){
        return originVersion;
    }

    public SessionDescription.Type getType() {
        return type;
    }

    public void setType(SessionDescription.Type type) {
        this.type = type;
    }

    public void setCallId(int forCallId) {
        callId = forCallId;
    }

    public String getConnection() {
        return connection;
    }

    /**
     * Sends each filter call to the audio and video MediaSdp filter builders. The builder for an
     * absent section stays null and is skipped.
     */
    public class FilterBuilder {

        public MediaSdp.FilterBuilder audioFilterBuilder;
        public MediaSdp.FilterBuilder videoFilterBuilder;

        /**
         * Captures audio and video as they are now. A section assigned later is not picked up by
         * this instance.
         */
        public FilterBuilder(){
            if(audio!=null)
                audioFilterBuilder = audio.new FilterBuilder();
            if(video!=null)
                videoFilterBuilder = video.new FilterBuilder();
        }

        public void addFilterOutAttr(String key){
            if(audioFilterBuilder!=null)
                audioFilterBuilder.addFilterOutAttr(key);
            if(videoFilterBuilder!=null)
                videoFilterBuilder.addFilterOutAttr(key);
        }

        public void build(){
            if(audioFilterBuilder!=null)
                audioFilterBuilder.build();
            if(videoFilterBuilder!=null)
                videoFilterBuilder.build();
        }

        public MediaSdp.FilterBuilder getAudioFilter(){
            return audioFilterBuilder;
        }

        public MediaSdp.FilterBuilder getVideoFilter(){
            return videoFilterBuilder;
        }

        /**
         * Adds to the outer header lines rather than to a media section. getModifiedSdp therefore
         * writes it after the existing header lines and before the media sections.
         */
        public void append(final String att)
        {
            lines.add(MediaSdpAttr.parseAttr(att));
        }

    }
}
