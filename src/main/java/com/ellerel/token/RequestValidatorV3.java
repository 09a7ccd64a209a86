/*
 * Checks v3 token requests: when segmentation is present its segment list must be non-null, and
 * each segment needs a non-empty instance and storage, otherwise an IllegalArgumentException is
 * thrown.
 */
package com.ellerel.token;

import java.util.List;

import org.springframework.util.Assert;

public class RequestValidatorV3 {

    public void validate(com.ellerel.token.model.v3.Request request) {
        validateSegmentationIfPresent(request);
    }

    private void validateSegmentationIfPresent(com.ellerel.token.model.v3.Request request) {
        if (request.getSegmentation() != null) {
            // An empty segment list passes, since only null is rejected here.
            Assert.isTrue(request.getSegmentation().getSegments() != null, "Segmentation is empty");
            validateBoundingBoxIfPresent(request.getSegmentation().getSegments());
        }
    }

    private void validateBoundingBoxIfPresent(List<com.ellerel.token.model.v3.Request.Segment> segments) {
        if (segments != null) {
            for (com.ellerel.token.model.v3.Request.Segment segment : segments) {
                Assert.hasLength(segment.getInstance(), "BoundingBox.instance is empty");
                Assert.hasLength(segment.getStorage(), "BoundingBox.storage is empty");
            }
        }
    }
}
