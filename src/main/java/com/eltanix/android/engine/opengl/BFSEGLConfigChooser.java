package com.eltanix.android.engine.opengl;

import android.opengl.GLSurfaceView;
import android.os.Build;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.debug.BFSDebug;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * 
 *   The checks when choosing a config are split:
 *     First look for a EXACT match for R,G,B,A (and depth/stencil if needed)
 *     If no match, then look for the closest match.
 *   Slow configs are skipped in both cases.
 *
 *   The attributes default to (minimum/preferred):
 *   RED: 4/5
 *   GREEN: 4/6
 *   BLUE: 4/5
 *   ALPHA: 0/0
 *   DEPTH: 0/0
 *   STENCIL: 0/0
 *
 */
final class BFSEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    
    private static final String TAG = "jengine";
    
    /** EGL_OPENGL_ES_BIT value */
    private static int EGL_OPENGL_ES_BIT = 0x0001;
    /** EGL_OPENGL_ES2_BIT value */
    private static int EGL_OPENGL_ES2_BIT = 0x0004;     

    /** 
     * Minimum size of Red channel. Min = 0, Max = 1
     * Default: 0=>4, 1=>5 
     */
    protected int[] mRedSize = {4, 5};
    /** 
     * Minimum size of Green channel. Min = 0, Max = 1
     * Default: 0=>4, 1=>6
     */
    protected int[] mGreenSize = {4, 6};
    /**
     * Minimum size of Blue channel. Min = 0, Max = 1
     * Default: 0=>4, 1=>5
     */
    protected int[] mBlueSize = {4, 5};
    /**
     * Minimum size of Alpha channel. Min = 0, Max = 1
     * Default: 0=>0, 1=>0
     */
    protected int[] mAlphaSize = {0, 0};
    /**
     * Minimum size of Depth Buffer. Min = 0, Max = 1
     * Default: 0=>0, 1=>0
     */
    protected int[] mDepthSize = {0, 0};
    /**
     * Minimum size of Stencil Buffer. Min = 0, Max = 1
     * Default: 0=>0, 1=>0
     */
    protected int[] mStencilSize = {0, 0};
    /**
     * JEngine context version.
     * Default: 1
     */
    protected int mContextLevel = 1;
    
    public BFSEGLConfigChooser() { }
    
    /**
     * Find the exact match matching size of Red,Green,Blue,Alpha,Depth and Stencil 
     * channels. Here we do not match with the Surface Bit.
     * 
     */
    private EGLConfig chooseExactConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for(EGLConfig config : configs) {         
          // A failed attribute read returns 0, so a config whose caveat cannot be read is treated
          // as not slow and kept.
          int d = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, 0);
          if (d == EGL10.EGL_SLOW_CONFIG) {
              continue;
          }
                    
          // Depth and stencil only need to reach the preferred size here. A larger buffer still
          // counts as exact, because only the colour sizes are compared for equality.
          int depthSize = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
          // make sure we have a depth buffer, or that we are not trying to find one
          if (depthSize < mDepthSize[1]) {
              continue;
          }
          
          int stencilSize = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
          if (stencilSize < mStencilSize[1]) {
              continue;
          }
          
          int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          
          // Exact means every colour channel equals its preferred size (index 1). For example,
          // with the defaults, only an R5 G6 B5 A0 config passes.
          if (r != mRedSize[1] || g != mGreenSize[1] || b != mBlueSize[1] || a != mAlphaSize[1]) {
              continue;
          }
          
          // Matched!
          return config;
        }

        // Returns null when no config matches, so the caller falls back to the closest search.
        return null;
    }
    
    
    /**
     * Find the config closest in size of Red,Green,Blue and Alpha channels
     * that meets the minimum Depth and Stencil sizes.
     * 
     */
    public EGLConfig chooseClosestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        // 1000 is a starting value above any real distance. Because the test is strict "<", the
        // first config with the smallest distance wins a tie. Example: preferred 5/6/5/0 against
        // an 8/8/8/8 config gives 3+2+3+8 = 16.
        int bestConfigDiff = 1000;
        EGLConfig bestConfig = null;
        
        for(EGLConfig config : configs) {         
          int d = findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, 0);
          if (d == EGL10.EGL_SLOW_CONFIG) {
              continue;
          }
                    
          // Unlike the exact search, depth and stencil only need to meet the minimum (index 0).
          // Colour distance is still measured from the preferred sizes.
          int depthSize = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
          // make sure we have a depth buffer, or that we are not trying to find one
          if (depthSize < mDepthSize[0]) {
              continue;
          }
          
          int stencilSize = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
          if (stencilSize < mStencilSize[0]) {
              continue;
          }
          
          int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
          int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
          int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
          int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
          
          int diff = Math.abs(r - mRedSize[1]) + Math.abs(g - mGreenSize[1]) + Math.abs(b - mBlueSize[1]) + Math.abs(a - mAlphaSize[1]);
          if(diff < bestConfigDiff) {
              bestConfigDiff = diff;
              bestConfig = config;
          }
        }

        // Null only when the array is empty or every config is slow or below the minimum depth or
        // stencil.
        return bestConfig;
    }
    
    
    /**
     * Any failed query yields defaultValue, which callers pass as 0.
     */
    private static int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value))
            return value[0];
        
        return defaultValue;
    }
    
    /**
     * Print the values of the given configuration for each attribute in the
     * config.
     */
    public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {      
        // This array and attributeNames are parallel. Both must keep the same length and order, or
        // names print against the wrong values.
        int[] attributes = { 
          EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, 
          EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, 
          EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH,
          EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE,
          0x3030, // EGL_PRESERVED_RESOURCES
          EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, 
          EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE,
          EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
          0x3039, // EGL_BIND_TO_TEXTURE_RGB
          0x303A, // EGL_BIND_TO_TEXTURE_RGBA
          0x303B, // EGL_MIN_SWAP_INTERVAL
          0x303C, // EGL_MAX_SWAP_INTERVAL
          EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, 
          EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
          0x3042 // EGL_CONFORMANT
        };
        
        String[] attributeNames = { 
          "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
          "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", 
          "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH",
          "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE",
          "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", 
          "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
          "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", 
          "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL",
          "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", 
          "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"
        };
        
        int[] value = new int[1];
        
        for (int i = 0; i < attributes.length; i++) {
            int attribute = attributes[i];
            String name = attributeNames[i];
            
            if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                BFSDebug.i(TAG, String.format("BFSEGLConfigChooser: %s: %d\n", name, value[0]));
            } else {
                BFSDebug.w(TAG, String.format("BFSEGLConfigChooser: %s: failed\n", name));
                // drain the EGL error queue
                while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                    ;
                }
            }
        }
    }

    /**
     * Print the values of each configuration from the given array.
     */
    public static void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        int numConfigs = configs.length;
        BFSDebug.i(TAG, String.format("BFSEGLConfigChooser: %d configurations", numConfigs));
        for (int i = 0; i < numConfigs; i++) {
            BFSDebug.i(TAG, String.format("\n\nBFSEGLConfigChooser: Configuration %d:\n", i));
            printConfig(egl, display, configs[i]);
        }
    }
    
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Only a context level of 2 selects the ES2 bit; any other value requests ES1 configs.
        int openGLESBit = EGL_OPENGL_ES_BIT;
        
        if (mContextLevel == 2) {
            openGLESBit = EGL_OPENGL_ES2_BIT;
        }
        
        // Key/value pairs ending in EGL_NONE. Only the minimum sizes (index 0) go to EGL. Pairing
        // EGL_CONFIG_CAVEAT with EGL_NONE asks for configs with no caveat.
        int[] configAttribs = { 
                EGL10.EGL_RED_SIZE, 
                mRedSize[0], 
                EGL10.EGL_GREEN_SIZE, 
                mGreenSize[0], 
                EGL10.EGL_BLUE_SIZE,
                mBlueSize[0], 
                EGL10.EGL_ALPHA_SIZE, 
                mAlphaSize[0], 
                EGL10.EGL_DEPTH_SIZE, 
                mDepthSize[0],
                EGL10.EGL_STENCIL_SIZE, 
                mStencilSize[0],
                EGL10.EGL_CONFIG_CAVEAT, 
                EGL10.EGL_NONE,
                EGL10.EGL_RENDERABLE_TYPE, 
                openGLESBit,
                EGL10.EGL_NONE
        };

        int[] num_config = new int[1];
        // With a null array, this first call only counts the matching configs into num_config.
        egl.eglChooseConfig(display, configAttribs, null, 0, num_config);

        int num = num_config[0];

        EGLConfig config;

        if(num <= 0) {
            BFSDebug.e(TAG, "BFSGLConfigChooser: No configs found!");
            BFSAnalytics.newEvent("ERROR_NO_CONFIGS_AVAILABLE").addParameter("DEVICE", 
                    String.format("%s/%s", Build.MANUFACTURER, Build.MODEL)).send();
            config = null;
        } else {
            EGLConfig[] configs = new EGLConfig[num];

            // The second call fills an array sized from that count.
            egl.eglChooseConfig(display, configAttribs, configs, num, num_config);

            // The exact match is tried before the closest match, so a preferred layout wins
            // whenever EGL offers one.
            config = chooseExactConfig(egl, display, configs);
            if(config == null) {
                config = chooseClosestConfig(egl, display, configs);
            }

            BFSDebug.i(TAG, "\n\nBFSEGLConfigChooser: Chosen Configuration \n");
            printConfig(egl, display, config);
        }
        
        // Reached when configs exist but none passes the slow, depth or stencil checks; having
        // no configs at all was reported above.
        if (config == null && num > 0) {
            BFSDebug.e(TAG, "BFSGLConfigChooser: No configs found!" );   
            BFSAnalytics.newEvent("ERROR_NO_CONFIGS_AVAILABLE").addParameter("DEVICE", 
                    String.format("%s/%s", Build.MANUFACTURER, Build.MODEL)).send();
        }     
        
        return config;
    }


    /**
     * Set the minimum size for the Alpha Channel.
     */
    public void setAlphaSize(int min, int max) {
        // In every setter, min (index 0) goes to eglChooseConfig and to the closest search's depth
        // and stencil test. Max (index 1) is the preferred size used for exact matching and colour
        // distance. Neither value is checked, and the call replaces the default array.
        mAlphaSize = new int[] {min, max};
    }

    /**
     * Set the minimum size for the Blue Channel.
     */
    public void setBlueSize(int min, int max) {
        mBlueSize = new int[] {min, max};
    }
    
    /**
     * Set the engine context level (1 or 2)
     */
    public void setContextLevel(int level) {
        // Only 2 changes the requested renderable type.
        mContextLevel = level;
    }

    /**
     * Set the minimum size for the Depth Buffer.
     */
    public void setDepthSize(int min, int max) {
        mDepthSize = new int[] {min, max};
    }

    /**
     * Set the minimum size for the Green Channel.
     */
    public void setGreenSize(int min, int max) {
        mGreenSize = new int[] {min, max};
    }

    /**
     * Set the minimum size for the Red Channel.
     */
    public void setRedSize(int min, int max) {
        mRedSize = new int[] {min, max};
    }

    /**
     * Set the minimum size for the Stencil Buffer.
     */
    public void setStencilSize(int min, int max) {
        mStencilSize = new int[] {min, max};
    }
}
