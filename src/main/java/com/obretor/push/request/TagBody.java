package com.obretor.push.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加/删除标签的请求体<br>
 * */
public class TagBody implements IMessageBody
{
    public int appId;
    
    public List<Short> tags;
    
    public int groupId;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("appId", appId);
            obj.put("groupId", groupId);
            obj.put("tags", new JSONArray(tags == null ? new ArrayList<Short>() : tags));
        }
        catch (Exception e)
        {
        }
        return obj;
    }
    
    @Override
    public void parse(JSONObject obj)
    {
        appId = obj.optInt("appId");
        groupId = obj.optInt("groupId");
        tags = new ArrayList<Short>();
        JSONArray array = obj.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            tags.add((short) array.optInt(i));
        }
    }
}
