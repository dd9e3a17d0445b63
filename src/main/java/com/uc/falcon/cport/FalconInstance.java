/*
 * Wraps one native engine instance: the constructor asks the native layer for a handle, and every
 * method passes that handle plus its own arguments to the matching static call in FalconNative.
 * Int results are the native status codes, returned unchanged. The field starts at -1 but is
 * overwritten in the constructor before any other method can run.
 */
package com.uc.falcon.cport;

public class FalconInstance {

    private long nativeId = -1l;

    public FalconInstance() {
        // Every later call passes this handle back, so each FalconInstance drives its own native
        // object.
        nativeId = FalconNative.createInstance();
    }

    public int init() {
        return FalconNative.init(nativeId);
    }

    public int glInit() {
        return FalconNative.glInit(nativeId);
    }

    public int glProcess(int width, int height, int location) {
        return FalconNative.glProcess(nativeId, width, height, location);
    }

    public int glDestroy() {
        return FalconNative.glDestroy(nativeId);
    }

    public int setEffect(String path) {
        return FalconNative.setEffect(nativeId, path);
    }

    public int process(String path, int width, int height, int location) {
        return FalconNative.process(nativeId, path, width, height, location);
    }

    public int release() {
        return FalconNative.release(nativeId);
    }

    public void setPose(int index, float offsetX, float offsetY, float offsetZ,
                        float rotateX, float rotateY, float rotateZ) {
        FalconNative.setPose(nativeId, index, offsetX, offsetY, offsetZ, rotateX, rotateY, rotateZ);
    }

    /**
     * Same pose update as the component overload, but given as one flat array whose layout is
     * defined on the native side.
     */
    public void setPose(int index, float[] mat) {
        FalconNative.setPose(nativeId, index, mat);
    }
    
    public void setParticleParams(int particleId, int key, double value){
        FalconNative.setParticleParams(nativeId,particleId,key,value);
    }
    
    
    public void startSystem() {
        FalconNative.startSystem(nativeId);
    }
    
    public void stopSystem() {
        FalconNative.stopSystem(nativeId);
    }
    
    public void setParticleMat(float[] mat){
        FalconNative.setParticleMat(nativeId, mat);
    }
}
