package com.obretor.push.request;

/**
 * IP 地址查询的结果: 国家、地区和城市<br>
 * */
public class IpInfo
{
    public String country;
    
    public String region;
    
    public String city;
}
