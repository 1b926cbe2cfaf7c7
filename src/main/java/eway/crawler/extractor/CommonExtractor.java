/*
 * Turns DOM nodes matched for each field key into the strings stored on a crawled item, and writes
 * side records for images, merchants, provinces and districts into database collections through
 * crawlerDataAccess. Each annotated handler receives the matched node or node list plus the item
 * being built, returns the field text, and may insert records tagged with siteName, status
 * "running" and a time five minutes in the past. The content parsers swap each img tag for a local
 * path under a dated folder, turn kept tags into @...@ markers, strip every other tag, then turn
 * the markers back into tags. loadXpathConfigs must run before extractContent, because configs is
 * assigned only there.
 */
package eway.crawler.extractor;

import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.CommonStringutils;
import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.core.DBCrawlerCollection;
import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.model.Item;
import eway.crawler.model.MethodHandlerAnnotation;
import eway.crawler.utils.DOMUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.bson.types.ObjectId;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonExtractor extends DBCrawlerCollection {
	/**
	 * Site key: it selects the config folder, fills the "site" field of every inserted record, and
	 * switches the site-specific cleanup branches.
	 */
	String siteName = "";
	/**
	 * Built once in the constructor, which also initialises its collections; every handler that
	 * inserts a record goes through it with collection_type.
	 */
	protected CrawlerDataAccess crawlerDataAccess;

	/**
	 * Root of the dated folders (year/MM/dd) used for thumbnails and for images found inside
	 * content.
	 */
	protected static final String BASE_DIR = "uploads";
	/**
	 * Base passed to makeImageFolder for gallery images found by extractImages.
	 */
	protected static final String GIABAONHIEU_BASE_DIR = "uploads/ThumbImages/Store/images/";
	/**
	 * Prefix put before the local path in the img src written by parseCaythuocdangian, so the
	 * rewritten tags get an absolute address.
	 */
	protected static final String CAMNANGDUOCLIEU_SITE = "http://herbguide.example/";
	protected static final String TEESHOPE_BASE_DIR = "";

	/**
	 * Map from site name to the delete rules loaded from "xpathConfig/<siteName>/dels";
	 * extractContent reads only the entry for siteName.
	 */
	protected Map<String, ConfigCollection> configs;
	/**
	 * Reassigned on every extractContent call; it holds the xpaths of nodes to remove before
	 * serialising.
	 */
	protected ConfigCollection configDels;

	/**
	 * Must be called before extractContent, which calls get on configs without a null check.
	 */
	public void loadXpathConfigs() {
		configs = ConfigurationUtils
				.loadAllConfig("xpathConfig/" + siteName + "/dels");
	}

	

	/**
	 * Creates the data-access object and sets up its collections, so handlers can insert right
	 * after construction.
	 */
	public CommonExtractor(String siteName, DB db) {
		this.siteName = siteName;

		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}
	
	/**
	 * Changes the passed DOM in place: each configured xpath removes the one node DOMUtils.xpath
	 * returns for it, if any. The pruned node is then serialised and sent through
	 * parseCaythuocdangian, so the item needs "link" and a valid "itemid".
	 */
	@MethodHandlerAnnotation(key = "message.content")
	public String extractContent(Object obj, DBObject item)
			throws Exception {
		Node node = (Node) obj;
		configDels = configs.get(siteName);
		if (configDels != null) {

			// Remove the nodes configured for deletion on this site
			for (ConfigItem configItem : configDels) {
				String xpath = configItem.getValue();
				Node nodeDel = DOMUtils.xpath(node, xpath);
				if (nodeDel != null) {
					nodeDel.getParentNode().removeChild(nodeDel);
				}
			}
		}
		return parseCaythuocdangian(DOMUtils.xmlFromNode(node),item);
	}

	@MethodHandlerAnnotation(key = "message.title")
	public String extractTitle(Object obj, DBObject item)
			throws Exception {
		Node node = (Node) obj;
		// Node text is taken before unescaping, so encoded entities in the text become real
		// characters in the title.
		String title = DOMUtils.textFromNode(node);
		title = StringEscapeUtils.unescapeHtml(title);
		// unescapeHtml handles HTML 4 entities, and "&apos;" is not one of them, so it is replaced
		// separately.
		title = title.replaceAll("&apos;", "'");
		return title;
	}

	@MethodHandlerAnnotation(key = "message.tag")
	public String extractTag(Object obj, DBObject item)
			throws Exception {
		// Each node's text is followed by a comma, so nodes "a" and "b" give "a,b," and an empty
		// list gives "".
		NodeList nodeList = (NodeList) obj;
		String tags = "";
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			tags += DOMUtils.textFromNode(node) + ",";
		}
		return tags;
	}

	@MethodHandlerAnnotation(key = "message.intro")
	public String extractIntro(Object obj, DBObject item)
			throws Exception {
		// Unlike extractTitle, the text is not HTML-unescaped; only "&apos;" is converted.
		Node node = (Node) obj;
		String intro = DOMUtils.textFromNode(node);
		intro = intro.replaceAll("&apos;", "'");
		return intro;
	}

	/**
	 * Keeps the text from the first "{" to the last "}" and parses it as JSON. "Products" must be
	 * present and each entry becomes a merchant record. "Provins" is optional: any failure while
	 * reading it is caught and logged. The returned summary counts the loops, so 3 products and 2
	 * provinces give "Merchant Size: 3 - Districts Size: 2".
	 */
	@MethodHandlerAnnotation(key = "message.merchants")
	public String extractMerchants(Object obj, DBObject dbitem)
			throws Exception {
		String xmlFromNode = DOMUtils.xmlFromNode((Node) obj);
		if (!isValidJson(xmlFromNode)) {
			return "Size: 0";
		}
		// With no "{" in the text, indexOf gives -1 and substring throws, which ends the handler.
		xmlFromNode = xmlFromNode.substring(xmlFromNode.indexOf("{"),
				xmlFromNode.lastIndexOf("}") + 1);
		JSONObject jsonObj = new JSONObject(xmlFromNode);
		JSONArray jsonProducts = jsonObj.getJSONArray("Products");
		// Declared outside the loop so its final value is the product count reported in the
		// summary.
		int i = 0;
		for (i = 0; i < jsonProducts.length(); i++) {

			JSONObject jsonItem = jsonProducts.getJSONObject(i);
			parsertMerchant(jsonItem, dbitem);
		}
		// If the provinces loop fails partway, j holds the number of provinces finished before the
		// failure, and that number is reported.
		int j = 0;
		try{
			JSONArray jsonProvins = jsonObj.getJSONArray("Provins");
			for (j = 0; j < jsonProvins.length(); j++) {
				JSONObject jsonItem = jsonProvins.getJSONObject(j);
				parsertProvins(jsonItem, dbitem);
			}
		}catch(Exception e){
			System.out.println("Don't have provins: " + dbitem.get("link"));
		}
		return "Merchant Size: " + i+ " - Districts Size: " + j;
	}
	

	/**
	 * Resolves a relative src against the scheme, host and port of the item's link, records one
	 * image and returns its local path. The folder is today's date, zero-padded, so month 3 and
	 * day 5 give "uploads/<year>/03/05/".
	 */
	@MethodHandlerAnnotation(key = "message.thumnail")
	public String extractThumnail(Object obj,
			DBObject dbitem) throws Exception {

		Node node = (Node) obj;
		String src = DOMUtils.textFromNode(node);
		String domain = parseDomain((String) dbitem.get("link"));
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		String currentDir = BASE_DIR + "/" + year + "/"
				+ (month < 10 ? "0" + month : month) + "/"
				+ (day < 10 ? "0" + day : day) + "/";

		// Inline base64 images return "" and insert nothing.
		if (src.contains(";base64"))
			return "";
		// For this one site, the "_thunho" marker is removed from the src before the image name is
		// derived.
		if (siteName.equals("doctin.net")) {
			src = src.replace("_thunho", "");
		}

		String imageName = CommonStringutils.getImageNameFromUrl((String) dbitem.get("message_title"), src, 0);
		Item item = new Item();
		item.append("site", siteName);
		item.append("status", "running");
		// 5 * 60 * 1000 = 300000 ms, so each record is stamped five minutes before now.
		item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));
		item.append("folder", currentDir);
		item.append("imageName", imageName);
		item.append("src", getFulUrl(src, domain));

		crawlerDataAccess.getImageCollection(collection_type).insert(item);
		return currentDir + imageName;
	}

	/**
	 * Reads the onerror attribute of images under ul/li/a and records each one under the
	 * GIABAONHIEU_BASE_DIR folder, tied to the item's ObjectId. It returns the local paths, each
	 * followed by ";". A null node returns the text "null".
	 */
	@MethodHandlerAnnotation(key = "message.images")
	public String extractImages(Object obj,
			DBObject dbitem) throws Exception {
		String images = "";
		if (obj == null) {
			System.out.println("Cannot find");
			return "null";
		}
		NodeList nodeList = DOMUtils.xpathList((Node) obj,
				".//ul/li/a/img/@onerror");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String src = DOMUtils.textFromNode(node);
			
			String extention = CommonStringutils.getExtentionFile(src);
			src  = src.substring(src.indexOf("=http")+1, src.lastIndexOf("."));
			src += extention;

			
			String imageName = CommonStringutils.getImageNameFromUrl((String) dbitem.get("message_title"), src, i);
			String currentDir = CommonStringutils.makeImageFolder(GIABAONHIEU_BASE_DIR, imageName);
			Item item = new Item();
			item.append("site", siteName);
			item.append("status", "running");
			// The item's "itemid" must be a valid ObjectId hex string, or the constructor throws
			// and no more images are recorded.
			item.append("product", new ObjectId(dbitem.get("itemid").toString()));
			item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));
			item.append("folder", currentDir);
			item.append("imageName", imageName);
			item.append("src", src);

			crawlerDataAccess.getImageCollection(collection_type).insert(item);
			images += currentDir + imageName + ";";
		}
		return images;

	}
	
	/**
	 * Extracts src the same way as extractImages and names the image after the last path segment
	 * of the link, cut before "p.html" or else before ".html". For example ".../shirt-12p.html"
	 * gives "shirt-12", ".../shirt.html" gives "shirt", and a link without ".html" keeps the whole
	 * segment.
	 */
	@MethodHandlerAnnotation(key = "message.image")
	public String extractTeeshopeImage(Object obj,
			DBObject dbitem) throws Exception {
			
			if (obj == null) {
				System.out.println("Cannot find");
				return "null";
			}
			Node node = (Node) obj;
			String src = DOMUtils.textFromNode(node);
			String extention = CommonStringutils.getExtentionFile(src);
			src  = src.substring(src.indexOf("=http")+1, src.lastIndexOf("."));
			src += extention;

			String imagetitle = (String)dbitem.get("link");
			int indextP = imagetitle.indexOf("p.html");
			if(indextP < 0){
				indextP = imagetitle.indexOf(".html");
			}	
			if(indextP < 0){
				imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1);
			}else{
				imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1, indextP);
			}
			String imageName = CommonStringutils.getImageNameTeeshope(imagetitle,src);
			if(!src.startsWith("http")){
				src = "http:" + src;
			}
			String currentDir = CommonStringutils.makeTeeshopeImageFolder(TEESHOPE_BASE_DIR);
			Item item = new Item();
			item.append("site", siteName);
			item.append("status", "running");
			item.append("product", new ObjectId(dbitem.get("itemid").toString()));
			item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));
			item.append("folder", currentDir);
			item.append("imageName", imageName);
			item.append("src", src);

			crawlerDataAccess.getImageCollection(collection_type).insert(item);
			return currentDir + imageName;
	}

	/**
	 * Removes only "$", so "$1,299.00" becomes "1,299.00"; separators and spaces are kept. A
	 * missing node returns the text "null".
	 */
	@MethodHandlerAnnotation(key = "message.regularprice")
	public String regularPrice(Object obj,
			DBObject dbitem) throws Exception {
		if (obj == null) {
			System.out.println("Cannot find regularprice");
			return "null";
		}
		Node node = (Node) obj;
		String price = DOMUtils.textFromNode(node);
		price = price.replace("$", "");
		
		return price;
	}
	
	/**
	 * Works the same way as regularPrice, for the sale price node.
	 */
	@MethodHandlerAnnotation(key = "message.saleprice")
	public String salePrice(Object obj,
			DBObject dbitem) throws Exception {
		if (obj == null) {
			System.out.println("Cannot find saleprice");
			return "null";
		}
		Node node = (Node) obj;
		String price = DOMUtils.textFromNode(node);
		price = price.replace("$", "");
		
		return price;
	}


	public String parseWebsosanhContent(String content, DBObject obj)
			throws MalformedURLException {
		content = StringEscapeUtils.unescapeHtml(content);
		content = content.replaceAll(NEW_LINE_TAG, "@br@");

		// These patterns need whitespace after the tag name, so bare "<table>" and "<td>" are left
		// as they are; the placeholders only drop attributes.
		content = content.replaceAll("<table\\s+.*?>", "@tbl@");
		content = content.replaceAll("</div>", "");
		content = content.replaceAll("</table>", "@endtbl@");

		// Add table

		content = content.replaceAll("<td\\s+.*?>", "@td@");
		content = content.replaceAll("</td>", "@entd@");
		if (content.startsWith("@br@")) {
			content = content.substring(4);
		}
		if (content.endsWith("@br@")) {
			content = content.substring(0, content.length() - 4);
		}

		content = content.replaceAll(MULTI_BR_TAG, "\r\n");
		content = content.replaceAll("@tbl@", "<table>");
		content = content.replaceAll("@endtbl@", "</table>");
		content = content.replaceAll("@td@", "<td>");
		content = content.replaceAll("@entd@", "</td>");
		content = content.trim();
		return content;

	}


	/**
	 * Same steps as parseWebsosanhContent, except that each run of breaks becomes "<br/>" instead
	 * of CRLF.
	 */
	public String parseTeeshopeContent(String content, DBObject obj)
			throws MalformedURLException {
		content = StringEscapeUtils.unescapeHtml(content);
		content = content.replaceAll(NEW_LINE_TAG, "@br@");

		content = content.replaceAll("<table\\s+.*?>", "@tbl@");
		content = content.replaceAll("</div>", "");
		content = content.replaceAll("</table>", "@endtbl@");

		// Add table
		content = content.replaceAll("<td\\s+.*?>", "@td@");
		content = content.replaceAll("</td>", "@entd@");
		if (content.startsWith("@br@")) {
			content = content.substring(4);
		}
		if (content.endsWith("@br@")) {
			content = content.substring(0, content.length() - 4);
		}

		content = content.replaceAll(MULTI_BR_TAG, "<br/>");
		content = content.replaceAll("@tbl@", "<table>");
		content = content.replaceAll("@endtbl@", "</table>");
		content = content.replaceAll("@td@", "<td>");
		content = content.replaceAll("@entd@", "</td>");
		content = content.trim();
		return content;

	}

	public String parseContent(String str, DBObject obj)
			throws MalformedURLException {
		str = StringEscapeUtils.unescapeHtml(str);
		// Create a pattern to match image tags
		Pattern p = Pattern.compile(IMG_TAG, Pattern.UNIX_LINES
				| Pattern.MULTILINE | Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);

		// Create a matcher with an input string
		Matcher m = p.matcher(str);
		StringBuffer sbuf = new StringBuffer();

		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		String currentDir = BASE_DIR + "/" + year + "/"
				+ (month < 10 ? "0" + month : month) + "/"
				+ (day < 10 ? "0" + day : day) + "/";
		// Counts every match, skipped ones included, so the index passed to getImageNameFromUrl
		// can have gaps.
		int iCount = 0;
		String alt = "";
		if (obj.get("message_title") != null) {
			alt = (String) obj.get("message_title");
		}
		String domain = parseDomain((String) obj.get("link"));

		while (m.find()) {
			iCount++;
			String relURL = m.group(1);

			relURL = relURL.replace("\"", "");
			if (siteName.equals("autodaily")) {
				if (relURL.startsWith("/timthumb.php?src=")) {
					relURL = relURL.substring("/timthumb.php?src=".length(),
							relURL.lastIndexOf(".") + 4);
				}
			}
			if (relURL.contains(";base64")) {
				continue;
			}
			// Skips this site's share-button image.
			if (siteName.equals("lamdohandmade")
					&& relURL.contains("pinit_fg_en_rect_gray_28.png")) {
				continue;
			}

			String imageName = CommonStringutils.getImageNameFromUrl((String) obj.get("message_title"), relURL, iCount);
			Item item = new Item();
			item.append("site", siteName);
			item.append("status", "running");
			item.append(
					"time",
					(System.currentTimeMillis() - 5 * 60 * 1000));
			item.append("folder", currentDir);
			item.append("imageName", imageName);
			item.append("src", getFulUrl(relURL, domain));
			crawlerDataAccess.getImageCollection(collection_type)
					.insert(item);

			// The marker has no angle brackets, so the later step that strips all tags leaves it
			// in place; it is turned into a real img tag afterwards.
			String imageTag = "@img alt=" + "\"" + alt + "\"" + " src=" + "\""
					+ currentDir + imageName + "\"" + " @endimg";
			// quoteReplacement stops "$" or "\" in the title or path from being read as group
			// references by appendReplacement.
			m.appendReplacement(sbuf, Matcher.quoteReplacement("\r\n " + imageTag + " \r\n"));

			// Replacing in the buffer has no effect on the input

		}
		// Copies the text after the last match; without it the tail of the content would be lost.
		m.appendTail(sbuf);

		// The result ends up in the StringBuffer, not in 'str'
		String content = sbuf.toString();
		// Kept tags are turned into @...@ markers so the remaining tags can be stripped
		content = content.replaceAll(NEW_LINE_TAG, "@br@");
		// Scripts are removed together with their bodies before the generic tag strip, which would
		// otherwise keep the script text.
		content = content.replaceAll(SCRIP_TAG, "");
		content = content.replaceAll(ESCAPSE_TAGS, "");
		content = content.replaceAll(INDIVIDUAL_TAG, "");
		content = content.replaceAll(STRONG_TAG, "@strong@");
		content = content.replaceAll(STRONG_TAG_END, "@endstrong@");
		content = content.replaceAll(BOLD_TAG, "@b@");
		content = content.replaceAll(BOLD_TAG_END, "@endb@");

		content = content.replaceAll(UL_TAG, "@ul@");
		content = content.replaceAll(UL_TAG_END, "@endul@");

		content = content.replaceAll(LI_TAG, "@li@");
		content = content.replaceAll(LI_TAG_END, "@endli@");

		content = content.replaceAll(U_TAG, "@u@");
		content = content.replaceAll(U_TAG_END, "@endu@");

		content = content.replaceAll(I_TAG, "@i@");
		content = content.replaceAll(I_TAG_END, "@endi@");

		content = content.replaceAll(P_TAG, "@p@");
		content = content.replaceAll(P_TAG_END, "@endp@");

		// Only one leading and one trailing break marker are removed; runs in between stay as
		// separate line breaks.
		if (content.startsWith("@br@")) {
			content = content.substring(4);
		}
		if (content.endsWith("@br@")) {
			content = content.substring(0, content.length() - 4);
		}
		// Remove all tags
		content = content.replaceAll("(?ism)<.*?>", "");

		// Restores the protected images as "<img alt=\"...\" src=\"...\" />".
		content = content.replaceAll("@img", "<img");
		content = content.replaceAll("@endimg", "/>");

		content = content.replaceAll("@br@", "\r\n");
		content = content.replaceAll("@strong@", "<strong>");
		content = content.replaceAll("@endstrong@", "</strong>");
		content = content.replaceAll("@b@", "<b>");
		content = content.replaceAll("@endb@", "</b>");
		content = content.replaceAll("@i@", "<i>");
		content = content.replaceAll("@endi@", "</i>");
		content = content.replaceAll("@u@", "<u>");
		content = content.replaceAll("@endu@", "</u>");

		content = content.replaceAll("@p@", "<p>");
		content = content.replaceAll("@endp@", "</p>");

		content = content.replaceAll("@ul@", "<ul>");
		content = content.replaceAll("@endul@", "</ul>");

		content = content.replaceAll("@li@", "<li>");
		content = content.replaceAll("@endli@", "</li>");

		content = content.replaceAll("&apos;", "'");

		// Runs after the markers are restored, so empty p and strong pairs left by stripping are
		// real tags that can be removed.
		content = content.replaceAll(NON_CONTENT_TAG, "");

		// Removes this site's print and email link text that is left over after stripping.
		if (siteName.equals("lamdohandmade")) {
			content = content.replace("EmailPrint", "");
		}

		// Removes a fixed promotional sentence this site appends to its content.
		if (siteName.equals("meonuoicon")) {
			content = content
					.replace("Cùng nuôi dạy con. Cùng LIKE page nhé", "");
		}
		content = content.trim();
		return content;

	}

	/**
	 * Same pipeline as parseContent, with these differences: h2 to h4 are kept, an image equal to
	 * the previous kept one is skipped, alt comes from the file name, and each record carries the
	 * item's ObjectId. The record flagged "thumnail" is the one for the first match, so if that
	 * match is skipped no record in the call is flagged.
	 */
	public String parseCaythuocdangian(String str, DBObject obj)
			throws MalformedURLException {
		str = StringEscapeUtils.unescapeHtml(str);
		// Create a pattern to match image tags
		Pattern p = Pattern.compile(IMG_TAG, Pattern.UNIX_LINES
				| Pattern.MULTILINE | Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);

		// Create a matcher with an input string
		Matcher m = p.matcher(str);
		StringBuffer sbuf = new StringBuffer();

		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		String currentDir = BASE_DIR + "/" + year + "/"
				+ (month < 10 ? "0" + month : month) + "/"
				+ (day < 10 ? "0" + day : day) + "/";
		int iCount = 0;

		String domain = parseDomain((String) obj.get("link"));
		// Holds the last recorded URL; only the image right before is compared, so the sequence A,
		// B, A records A twice.
		String url = "";
		while (m.find()) {
			iCount++;

			String relURL = m.group(1);

			relURL = relURL.replace("\"", "");
			
			if (siteName.equals("autodaily")) {
				if (relURL.startsWith("/timthumb.php?src=")) {
					relURL = relURL.substring("/timthumb.php?src=".length(),
							relURL.lastIndexOf(".") + 4);
				}
			}
			if (relURL.contains(";base64")) {
				continue;
			}
			if (siteName.equals("lamdohandmade")
					&& relURL.contains("pinit_fg_en_rect_gray_28.png")) {
				continue;
			}
			// Skip an image repeated right after itself
			if(url.equals(relURL)){
				continue;
			}
			url = relURL;
			// An empty title is passed, so the name depends only on the URL and the counter.
			String imageName = CommonStringutils.getImageNameFromUrl("", relURL, iCount);
			int pos1 = relURL.lastIndexOf("/");
			int pos2 = relURL.lastIndexOf(".");
			// Builds alt text from the file name. Example: ".../cay-thuoc_nam.jpg" gives
			// "cay-thuoc_nam", and then "cay thuoc nam". A file name with no dot is taken whole.
			String alt = relURL.substring(pos1+1, pos2 > pos1 ? pos2 : relURL.length());
			
			// Build the alt text from the file name
			
			alt = alt.replaceAll("-", " ");
			alt = alt.replaceAll("_", " ");
			Item item = new Item();
			item.append("site", siteName);
			item.append("status", "running");
			// iCount counts every match, so this is true only when the first match found was
			// recorded.
			if(iCount == 1){
				item.append("thumnail", "yes");
			}
			
			item.append(
					"time",
					(System.currentTimeMillis() - 5 * 60 * 1000));
			item.append("folder", currentDir);
			// Throws if "itemid" is missing or not a valid ObjectId, which ends the parse.
			item.append("product", new ObjectId(obj.get("itemid").toString()));
			item.append("imageName", imageName);
			item.append("src", getFulUrl(relURL, domain));
			crawlerDataAccess.getImageCollection(collection_type)
					.insert(item);

			String imageTag = "@img alt=" + "\"" + alt + "\"" + " src=" + "\"" +CAMNANGDUOCLIEU_SITE 
					+ currentDir + imageName + "\"" + " @endimg";
			m.appendReplacement(sbuf, "\r\n " + imageTag + " \r\n");

			// Replacing in the buffer has no effect on the input

		}
		m.appendTail(sbuf);

		// The result ends up in the StringBuffer, not in 'str'
		String content = sbuf.toString();
		// Kept tags are turned into @...@ markers so the remaining tags can be stripped
		content = content.replaceAll(NEW_LINE_TAG, "@br@");
		content = content.replaceAll(SCRIP_TAG, "");
		content = content.replaceAll(ESCAPSE_TAGS, "");
		content = content.replaceAll(INDIVIDUAL_TAG, "");
		content = content.replaceAll(STRONG_TAG, "@strong@");
		content = content.replaceAll(STRONG_TAG_END, "@endstrong@");
		content = content.replaceAll(BOLD_TAG, "@b@");
		content = content.replaceAll(BOLD_TAG_END, "@endb@");

		content = content.replaceAll(UL_TAG, "@ul@");
		// h2 to h4 are protected here; every other heading level is removed by the tag strip.
		content = content.replaceAll(H2_TAG, "@h2@");
		
		content = content.replaceAll(H3_TAG, "@h3@");
		
		content = content.replaceAll(H4_TAG, "@h4@");
		
		content = content.replaceAll(UL_TAG_END, "@endul@");
		content = content.replaceAll(H2_TAG_END, "@endh2@");
		
		content = content.replaceAll(H3_TAG_END, "@endh3@");
		content = content.replaceAll(H4_TAG_END, "@endh4@");

		content = content.replaceAll(LI_TAG, "@li@");
		content = content.replaceAll(LI_TAG_END, "@endli@");

		content = content.replaceAll(U_TAG, "@u@");
		content = content.replaceAll(U_TAG_END, "@endu@");

		content = content.replaceAll(I_TAG, "@i@");
		content = content.replaceAll(I_TAG_END, "@endi@");

		content = content.replaceAll(P_TAG, "@p@");
		content = content.replaceAll(P_TAG_END, "@endp@");

		if (content.startsWith("@br@")) {
			content = content.substring(4);
		}
		if (content.endsWith("@br@")) {
			content = content.substring(0, content.length() - 4);
		}
		// Remove all tags
		content = content.replaceAll("(?ism)<.*?>", "");

		content = content.replaceAll("@img", "<img");
		content = content.replaceAll("@endimg", "/>");

		content = content.replaceAll("@br@", "\r\n");
		content = content.replaceAll("@strong@", "<strong>");
		content = content.replaceAll("@endstrong@", "</strong>");
		content = content.replaceAll("@b@", "<b>");
		content = content.replaceAll("@endb@", "</b>");
		content = content.replaceAll("@i@", "<i>");
		content = content.replaceAll("@endi@", "</i>");
		content = content.replaceAll("@u@", "<u>");
		content = content.replaceAll("@endu@", "</u>");

		content = content.replaceAll("@p@", "<p>");
		content = content.replaceAll("@endp@", "</p>");

		content = content.replaceAll("@ul@", "<ul>");
		content = content.replaceAll("@h2@", "<h2>");
		content = content.replaceAll("@h3@", "<h3>");
		content = content.replaceAll("@h4@", "<h4>");
		content = content.replaceAll("@endul@", "</ul>");
		content = content.replaceAll("@endh2@", "</h2>");
		content = content.replaceAll("@endh3@", "</h3>");
		content = content.replaceAll("@endh4@", "</h4>");

		content = content.replaceAll("@li@", "<li>");
		content = content.replaceAll("@endli@", "</li>");

		content = content.replaceAll("&apos;", "'");

		content = content.replaceAll(NON_CONTENT_TAG, "");

		if (siteName.equals("lamdohandmade")) {
			content = content.replace("EmailPrint", "");
		}

		if (siteName.equals("meonuoicon")) {
			content = content
					.replace("Cùng nuôi dạy con. Cùng LIKE page nhé", "");
		}
		content = content.trim();
		return content;

	}


	@SuppressWarnings("deprecation")
	public String parseDomain(String link) throws MalformedURLException {

		URL url = new URL(link);

		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "")
				.toString();
	}

	public String getFulUrl(String link, String domain) {
		if (domain == null || domain.length() == 0) {
			return link;
		}
		if (link.contains("://")) {
			return link;
		}

		if (link.startsWith("/")) {
			return domain + link;
		}

		return domain + "/" + link;

	}

	/**
	 * Writes one merchant record tied to the item's ObjectId. It copies the merchant fields and
	 * every key of the first entry in the nested "Products" array, lowercased and prefixed with
	 * "product_". A missing key or an empty array throws; this happens in the products loop of
	 * extractMerchants, where it is not caught.
	 */
	private void parsertMerchant(JSONObject jsonObj,
			DBObject obj) throws XPathExpressionException, Exception {
		Item item = new Item();
		item.append("site", siteName);
		item.append("status", "running");
		item.append("product", new ObjectId(obj.get("itemid").toString()));
		item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));
		item.append("merchantid", jsonObj.getString("MerchantId"));
		item.append("domain", jsonObj.getString("MerchantDomain"));
		item.append("link", jsonObj.getString("MerchantStore"));
		item.append("vote", jsonObj.getString("AvgVote"));
		item.append("istrusted", jsonObj.getString("IsTrusted"));
		
		// Copy the first product's fields with a "product_" prefix
		JSONArray jsonArrayProduct = jsonObj.getJSONArray("Products");
		JSONObject jSONProduct = jsonArrayProduct.getJSONObject(0);
		Enumeration keys = jSONProduct.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			item.append("product_"+key.toLowerCase(), jSONProduct.getString(key));

		}

		crawlerDataAccess.getMerchantCollection(collection_type).insert(item);
	}

	private boolean isValidJson(String xmlFromNode) {
		return true;
	}

	/**
	 * Copies every key except "Districts", lowercased, into a province record. "RegionId" is also
	 * stored on the item as "provinid" before the districts are processed, because
	 * parsertDistricts reads it from there. The province record is inserted after all of its
	 * districts.
	 */
	private void parsertProvins(JSONObject jsonItem,
			DBObject dbitem) throws JSONException {
		Item item = new Item();
		item.append("site", siteName);
		item.append("status", "running");
		item.append("product", new ObjectId(dbitem.get("itemid").toString()));
		item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));

		Enumeration keys = jsonItem.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("Districts")) {
				continue;
			}
			if(key.equals("RegionId")){
				dbitem.put("provinid", jsonItem.get(key));
			}

			item.append(key.toLowerCase(),
					jsonItem.getString(key));
		}
		
		
		
		JSONArray jsonArrayDistricts = jsonItem.getJSONArray("Districts");
		for (int i = 0; i < jsonArrayDistricts.length(); i++) {
			parsertDistricts(jsonArrayDistricts.getJSONObject(i),dbitem);
		}
		
	

		crawlerDataAccess.getProvinsCollection(collection_type).insert(item);
	}

	/**
	 * Tags the district with the "provinid" set by the latest parsertProvins call on this item,
	 * and copies every key lowercased.
	 */
	private void parsertDistricts(JSONObject jSONObject, DBObject dbitem) throws JSONException {
		Item item = new Item();
		item.append("site", siteName);
		item.append("status", "running");
		item.append("provinid", dbitem.get("provinid"));
		item.append("time", (System.currentTimeMillis() - 5 * 60 * 1000));

		Enumeration keys = jSONObject.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			

			item.append(key.toLowerCase(),
					jSONObject.getString(key));
		}

		crawlerDataAccess.getDistrictsCollection(collection_type).insert(item);
	}
	/**
	 * Matches <br>, <br .../>, <br/>, and any opening div tag; each match becomes a line-break
	 * marker.
	 */
	static final String NEW_LINE_TAG = "(?ism)<br>|<br\\s+.*?/>|<br/>|<div>|<div.*?>";
	public static final String MULTI_BR_TAG = "(\\s*@br@\\s*)+";

	/**
	 * Group 1 is the quoted src value, taken lazily up to the first closing quote; an unquoted src
	 * does not match.
	 */
	static final String IMG_TAG = "<img[^>]*?src\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";
	static final String SCRIP_TAG = "(?ism)(<script>|<script\\s+.*?>).*?</script>";
	static final String ESCAPSE_TAGS = "(?ism)<table.*?>|<tr>|<tr\\s+.*?>|<tbody.*?>";
	/**
	 * Self-closing tags with a letters-only name and no attributes, such as "<hr/>" or "<br />".
	 */
	static final String INDIVIDUAL_TAG = "(?ism)<[a-z]*\\s*?/>";
	static final String HEADER_TAG = "<[hH][0-9]\\s*.*?>";
	static final String STRONG_TAG = "(?ism)<strong>|<strong\\s+.*?>";
	static final String STRONG_TAG_END = "(?ism)</strong>";
	/**
	 * Patterns without (?ism) use explicit case classes instead, and their "." does not cross line
	 * breaks.
	 */
	static final String BOLD_TAG = "<[bB]>|<[bB]\\s+.*?>";
	static final String BOLD_TAG_END = "</[bB]>";

	static final String UL_TAG = "(?ism)<ul>|<ul\\s+.*?>";
	static final String H2_TAG = "(?ism)<h2>|<h2\\s+.*?>";
	static final String H3_TAG = "(?ism)<h3>|<h3\\s+.*?>";
	static final String H4_TAG = "(?ism)<h4>|<h4\\s+.*?>";
	static final String UL_TAG_END = "(?ism)</ul>";
	static final String H2_TAG_END = "(?ism)</h2>";
	static final String H3_TAG_END = "(?ism)</h3>";
	static final String H4_TAG_END = "(?ism)</h4>";
	static final String U_TAG = "<[uU]>|<[uU]\\s+.*?>";
	static final String U_TAG_END = "</[uU]>";

	/**
	 * The name must be followed by ">" or by whitespace, so "<link ...>" is not taken for an li
	 * tag.
	 */
	static final String LI_TAG = "(?ism)<li>|<li\\s+.*?>";
	static final String LI_TAG_END = "(?ism)</li>";
	static final String I_TAG = "<[iI]>|<[iI]\\s+.*?>";
	static final String I_TAG_END = "</[iI]>";

	/**
	 * "<p class=x>" matches, while "<pre>" and "<param>" do not.
	 */
	static final String P_TAG = "(?ism)<p>|<p\\s+.*?>";
	static final String P_TAG_END = "(?ism)</p>";

	/**
	 * Empty p or strong pairs, whitespace inside allowed.
	 */
	static final String NON_CONTENT_TAG = "(?ism)<p>\\s*</p>|<strong>\\s*</strong>";

	static final String DIV_TAG = "<div\\s+.*?>";
	static final String DIV_TAG_END = "</div>";

	static final String TBL_TAG = "<table\\s+.*?>";
	static final String TBL_TAG_END = "</table>";

	static final String TD_TAG = "<td\\s+.*?>";
	static final String TD_TAG_END = "</td>";
}
