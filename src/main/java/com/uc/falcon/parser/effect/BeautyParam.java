package com.uc.falcon.parser.effect;

/**
 * Default beauty settings: beauty and slim-face start off, the lookup filter starts on.
 */
public class BeautyParam {

    //美白程度
    public float buff=0.6f;
    //美颜程度
    public float vivid=0.6f;
    //美嫩程度
    public float bright=0.7f;
    //瘦脸程度
    public float slimFace=0.9f;
    //磨皮程度
    public int blurCount=2;
    //是否开启美颜
    public boolean enableBeauty=false;
    //是否开启美型
    public boolean enableSlimFace=false;
    //是否启用滤镜功能
    public boolean enableLookup=true;
}
