/*
 * Declares the backend endpoints for Retrofit. RestClient builds the implementation, callers pass
 * CommonParams.getMap() as the form fields, and each returned Call is enqueued with a
 * ResponseResolver or a plain Callback. The return type is the model Gson reads a 2xx JSON body
 * into. A non-2xx answer is never parsed into that model; ResponseResolver turns its error body
 * into an APIError instead. Changing a return type changes how the answer is parsed, and renaming
 * a method leaves its @POST path unchanged.
 */
package com.valmerix.retrofit2;

import com.valmerix.datamodels.AttemptQuiz;
import com.valmerix.datamodels.Category;
import com.valmerix.datamodels.ClassInforFromLinkModel;
import com.valmerix.datamodels.Content;
import com.valmerix.datamodels.Course;
import com.valmerix.datamodels.CourseDetailsObject;
import com.valmerix.datamodels.CourseDictionary;
import com.valmerix.datamodels.CourseSearchResult;
import com.valmerix.datamodels.CourseSubCategory;
import com.valmerix.datamodels.CourseWithCategories;
import com.valmerix.datamodels.LevelDetails;
import com.valmerix.datamodels.QuizResultPractiseStats;
import com.valmerix.datamodels.StatusMessage;
import com.valmerix.datamodels.SubCategoryDivided;
import com.valmerix.datamodels.UserData;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's API: each method is a form POST to /<method name> with the call's parameters
 * (apiKey, token and the method's own keys) and answers JSON read into the model.
 */
public interface ApiInterface {
    /**
     * The answer is a bare JSON number, read directly into an Integer.
     */
    @FormUrlEncoded
    @POST("getNotificationCount")
    Call<Integer> getNotificationCount(@FieldMap Map<String, String> params);

    /**
     * LearnFragment reads getPurchasedCourses from this answer and handles a null list.
     */
    @FormUrlEncoded
    @POST("getEnrolledCourses")
    Call<CourseDictionary> getEnrolledCourses(@FieldMap Map<String, String> params);

    /**
     * The nested newLevel is null when the answer carries no level.
     */
    @FormUrlEncoded
    @POST("getUserLevelDetails")
    Call<LevelDetails> getUserLevelDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("signOut")
    Call<StatusMessage> signOut(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("applyUserSpecificCouponCode")
    Call<StatusMessage> applyUserSpecificCouponCode(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getClassInfoByToken")
    Call<ClassInforFromLinkModel> getClassInfoByToken(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("joinClassGroup")
    Call<StatusMessage> joinClassGroup(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("sendFeedback")
    Call<StatusMessage> sendFeedback(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getAllCourseDetails")
    Call<CourseDetailsObject> getAllCourseDetails(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getCourseDetailsLogout")
    Call<CourseDetailsObject> getCourseDetailsLogout(@FieldMap Map<String, String> params);

    /**
     * The link it creates comes back in StatusMessage.getUrl.
     */
    @FormUrlEncoded
    @POST("createWebUrl")
    Call<StatusMessage> createWebUrl(@FieldMap Map<String, String> params);

    /**
     * The answer either sets blocked, with the reason in message, or gives the forumId of the
     * community question the demand was posted as.
     */
    @FormUrlEncoded
    @POST("saveDemand")
    Call<StatusMessage> saveDemand(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("updateCourseRating")
    Call<StatusMessage> updateCourseRating(@FieldMap Map<String, String> params);

    /**
     * A JSON array answer is read into an ArrayList of the element model, here and in the other
     * list-returning calls.
     */
    @FormUrlEncoded
    @POST("getRelatedCourses")
    Call<ArrayList<Course>> getRelatedCourses(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("searchContentAutoComplete")
    Call<ArrayList<Content>> searchContentAutoComplete(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("removeEnrolledCourse")
    Call<StatusMessage> removeEnrolledCourse(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("enrollCourse")
    Call<StatusMessage> enrollCourse(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getMainCategories")
    Call<ArrayList<Category>> getMainCategories(@FieldMap Map<String, String> params);

    /**
     * The returned UserData holds the token later calls send as "token"; its showCourses flag
     * tells a new user apart from one who already has courses.
     */
    @FormUrlEncoded
    @POST("signUp")
    Call<UserData> signUp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("searchCourseWithCategories")
    Call<CourseWithCategories> searchCourseWithCategories(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getCategoriesCoursesList")
    Call<ArrayList<Course>> getCategoriesCoursesList(@FieldMap Map<String, String> params);

    /**
     * Each element is a SubCategoryDivided, a headed group of categories.
     */
    @FormUrlEncoded
    @POST("getDividedSubCategoriesList")
    Call<ArrayList<SubCategoryDivided>> getDividedSubCategoriesList(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getSubCategoriesOrCoursesList")
    Call<ArrayList<CourseSubCategory>> getSubCategoriesOrCoursesList(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("enrollMultipleCourses")
    Call<StatusMessage> enrollMultipleCourses(@FieldMap Map<String, String> params);

    /**
     * AutoEnrollReceiver calls this with token, apiKey and catId, and judges success only by the
     * HTTP code.
     */
    @FormUrlEncoded
    @POST("enrollCategoryCourses")
    Call<StatusMessage> enrollCategoryCourses(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("searchCourseAutoComplete")
    Call<ArrayList<CourseSearchResult>> searchCourseAutoComplete(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getTopSearchQueries")
    Call<ArrayList<String>> getTopSearchQueries(@FieldMap Map<String, String> params);

    /**
     * attemptTest, getDynamicTestQuestions and attemptTopicTest all answer an AttemptQuiz, so
     * screens can handle the three kinds of test through the same model.
     */
    @FormUrlEncoded
    @POST("attemptTest")
    Call<AttemptQuiz> attemptTest(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getDynamicTestQuestions")
    Call<AttemptQuiz> getDynamicTestQuestions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("attemptTopicTest")
    Call<AttemptQuiz> attemptTopicTest(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("saveQuestionsAnswerOneTime")
    Call<StatusMessage> saveQuestionsAnswerOneTime(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("endOneTimeQuiz")
    Call<StatusMessage> endOneTimeQuiz(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("reportQuestion")
    Call<StatusMessage> reportQuestion(@FieldMap Map<String, String> params);

    /**
     * The answer gives rank, totalAttempt and a percentile kept as text.
     */
    @FormUrlEncoded
    @POST("getQuizResultPracticeStats")
    Call<QuizResultPractiseStats> getQuizResultPracticeStats(@FieldMap Map<String, String> params);

    /** Params: Email, Password. */
    @FormUrlEncoded
    @POST("login")
    Call<UserData> login(@FieldMap Map<String, String> params);

    /** Params: IdToken; optional Name, Email, GoogleId, PhotoUrl. */
    @FormUrlEncoded
    @POST("loginWithGoogle")
    Call<UserData> loginWithGoogle(@FieldMap Map<String, String> params);

    /** Params: token, Password. */
    @FormUrlEncoded
    @POST("setPassword")
    Call<StatusMessage> setPassword(@FieldMap Map<String, String> params);
}
