/*
 * Builds the JSON data centre the DCS tests run against, and the script text that hands it to a
 * run. seed gives a fresh copy of the base, dcs, entry and dym add to or read from it, and script
 * serialises it together with any further keys.
 */
package kd.bos.designer.dcs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** A data centre with cloud "mycloud", app "myapp" and form "myapp_order"; DCS on, user 7 logged in as dev1. */
final class DcsSeeds {
    /**
     * dev1 and dev2 are DCS accounts. Project prj1 belongs to isv1 and covers only mycloud, so any
     * other cloud has no project.
     */
    private static final String BASE = "{metadata:[{formmeta:{_Type_:'FormMetadata',Id:'f1',Key:'myapp_order',Name:'Order',"
        + "BizappId:'ap1'}}],data:{bos_devportal_bizcloud:[{id:'cl1',number:'mycloud',name:'My Cloud',isv:'isv1'}],"
        + "bos_devportal_bizapp:[{id:'ap1',number:'myapp',name:'My App',bizcloud:'cl1',isv:'isv1'}]},"
        + "sql:{t_meta_bizcloud:[{fid:'cl1',fnumber:'mycloud',fname:'My Cloud',fisv:'isv1'}],t_meta_bizunitrelform:[{fformid:'f1',fbizappid:'ap1',fbizunitid:'u1'}]},"
        + "settings:{currUserId:7,currentIsv:'isv1'},dcs:{enabled:true,accounts:{dev1:{password:'secret',gitEmail:'dev1@x.com',dcsName:'Dev One'},"
        + "dev2:{password:'pw2',gitEmail:'dev2@x.com',dcsName:'Dev Two'}},logins:{'7':'dev1'},projects:[{projectNumber:'prj1',"
        + "projectName:'Project One',gitRepository:'http://localhost/git/prj1.git',isv:'isv1',clouds:['mycloud']}],entries:[],checkouts:[]}}";

    private DcsSeeds() {
    }

    static JSONObject seed() {
        // Parses anew on each call, so each test owns its copy. OrderedField keeps the keys in
        // text order.
        return JSON.parseObject(BASE, Feature.OrderedField);
    }

    static JSONObject dcs(JSONObject seed) {
        // Returns the nested object itself, so changes to it change the seed.
        return seed.getJSONObject("dcs");
    }

    /** Adds a repository entry: {metaType, number, ...} and its files. */
    static JSONObject entry(JSONObject seed, String entry, String... files) {
        // Each file string is parsed and kept in order under content, and the entry is appended to
        // the entries list. The seed itself is returned so calls can be nested.
        JSONObject e = JSON.parseObject(entry, Feature.OrderedField);
        JSONArray content = new JSONArray();
        for (String f : files) {
            content.add(JSON.parse(f));
        }
        e.put("content", content);
        dcs(seed).getJSONArray("entries").add(e);
        return seed;
    }

    /** A form's dym file, as the metadata store's deploy files give it. */
    static String dym(String id, String key, String name) {
        // The arguments go straight into the JSON text, so they must not contain a quote.
        return "{fileName:'" + key + ".dym',fileContent:{formmeta:{_Type_:'FormMetadata',Id:'" + id + "',Key:'" + key
            + "',Name:'" + name + "',BizappId:'ap1'}}}";
    }

    static String script(JSONObject seed, String rest) {
        // An empty rest gives only the seed; otherwise rest is spliced in after a comma. For
        // example, script(s, "pkId:1") gives {seed:{...},pkId:1}.
        return "{seed:" + seed.toJSONString() + (rest.isEmpty() ? "" : "," + rest) + "}";
    }
}
