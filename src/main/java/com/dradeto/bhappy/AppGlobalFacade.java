/*
 * Declares the contract that fragments use to reach app-wide services through one object. It
 * covers navigation between NavigationItem views, with optional Bundle arguments and a stack of
 * pushed views. It also covers proposal storage and assignment, badge and happy-pack records with
 * unlock and buy operations, user points and the current user, and control of the side menu. No
 * implementation is shown, so only these signatures define the behaviour callers can rely on.
 */
package com.dradeto.bhappy;

import android.os.Bundle;

import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.fm.BaseFragment;
import com.dradeto.bhappy.json.GetHappyPacksResponse;

import java.util.List;

public interface AppGlobalFacade {
    public void onNext(BaseFragment.NavigationItem currentView, BaseFragment.NavigationItem next);

    /**
     * This overload also takes a Bundle, so the caller can pass arguments to the next view along
     * with the navigation step.
     */
    public void onNext(BaseFragment.NavigationItem currentView, BaseFragment.NavigationItem next, Bundle info);

    public void onBack(BaseFragment.NavigationItem currentView);

    public boolean isDebugMode();

    public ProposalEntry generateProposal();

    public boolean doitProposal(long idProposal);

    public List<ProposalEntry> getAllProposals();

    public long insertProposal(ProposalEntry newProposal, boolean updateCtr);

    public int countAllProposals();

    public User getCurrentUser();

    public long insertBadge(Badge badge);

    /**
     * Stores a package exactly as received in the web-service response type, not as a HappyPack
     * entity.
     */
    public long insertPackage(GetHappyPacksResponse.GetHappyPacksResp.PackageRes badge);

    public long insertHappyPack(HappyPack happyPack);

    public boolean checkBuyerRule();

    void checkBadgesRules();

    public BaseFragment.NavigationItem getCurrentNavigationItem();

    public BaseFragment.NavigationItem getFromNavigationItem();

    public void popView();

    /**
     * Takes both the current and the requested item plus a parameter bundle, so the view being
     * left can be restored later by popView.
     */
    public void pushView(BaseFragment.NavigationItem current, BaseFragment.NavigationItem need, Bundle nav_param);

    public Badge getBuyerBadge();

    public List<Badge> getAllBadges();

    public void setMenuTouchMode(boolean mode);

    public boolean unlockBadge(Long idBadge);

    public boolean hasProposalForAsign();

    public boolean buyHappyPack(Long idHpPack);

    public boolean unlockHappyPack(Long idHpPack);

    public boolean buyHappyPackServerId(Long idHpPack);

    public int getBadgesCount();

    public Points getPoints();

    public int updateUserPoints(int points);

    public int countUnlockedPackages();

    public int countDone();

    public BaseFragment.NavigationItem getPreviousOfGeoInfoNavigationItem();

    public List<GetHappyPacksResponse.GetHappyPacksResp.PackageRes> getAllPackages();

    public List<HappyPack> getAllHappyPacks();

    public int countAllBadgets();

    public void toggleMenu();

    public void updateMenuView();

    public boolean updateProfile(User user);

}
