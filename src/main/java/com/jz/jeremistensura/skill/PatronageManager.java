/*
 * Runs a two-player skill exchange on the server: begin opens a negotiation session, handle
 * applies menu actions to it, and finish seals it into a contract where each player receives a
 * copy of the other's offered skill and pays its acquiring MP. Sessions and contracts sit in
 * static maps under both players' UUIDs, so either side finds the same object, while a persistent
 * LOAN tag on each player mirrors the contract for refunds. The tick handler cancels sessions
 * whose players moved, ran out of time or left the menu, and once a second re-applies contract
 * conditions. Death, logout or a missing skill ends a contract through end, which refunds MP,
 * removes the loaned copy and cools down offered skills. Static maps do not survive a server stop,
 * so onLogin refunds any LOAN tag left without a contract.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PatronageManager {
    /**
     * Keys in player persistent data and skill tags: LOAN holds the recipient's contract record,
     * BORROWED marks a skill copy that came from a loan.
     */
    private static final String LOAN = "JeremisPatronageLoan", BORROWED = "JeremisPatronageBorrowed";
    /**
     * Each session is stored twice, once under each participant, so a lookup by either UUID finds
     * it and containsKey tells whether a player is busy.
     */
    private static final Map<UUID, Session> OFFERS = new HashMap<>();
    /**
     * Holds the same record twice, under both partners, so ending a contract must remove both
     * keys.
     */
    private static final Map<UUID, Contract> CONTRACTS = new HashMap<>();
    /**
     * Maps an order-independent player pair key to the game time until which that pair may not
     * negotiate again.
     */
    private static final Map<String, Long> RECENT = new HashMap<>();
    /**
     * 3600 ticks at 20 ticks per second is 180 seconds, matching the three-minute lockout in the
     * messages.
     */
    private static final long REFUSAL_TICKS = 3600L;

    private PatronageManager() {}

    private static final class Session {
        /**
         * The positions are a snapshot checked by valid, so any movement cancels the session;
         * expires is 2400 ticks (two minutes) after creation, and openGrace gives the menus 4
         * ticks to open before onTick demands they are shown.
         */
        final UUID first,second; final double firstX,firstY,firstZ,secondX,secondY,secondZ; final long expires; long openGrace;
        ResourceLocation selectedFirst,selectedSecond; boolean acceptedFirst,acceptedSecond;
        Session(ServerPlayer a,ServerPlayer b){first=a.getUUID();second=b.getUUID();firstX=a.getX();firstY=a.getY();firstZ=a.getZ();secondX=b.getX();secondY=b.getY();secondZ=b.getZ();expires=a.server.overworld().getGameTime()+2400L;openGrace=a.server.overworld().getGameTime()+4L;}
        boolean first(UUID id){return first.equals(id);} UUID other(UUID id){return first(id)?second:first;} ResourceLocation offer(UUID id){return first(id)?selectedFirst:selectedSecond;}
        /**
         * Changing either offer clears both acceptances, so a player can never accept terms the
         * partner altered afterwards.
         */
        void setOffer(UUID id,ResourceLocation skill){if(first(id))selectedFirst=skill;else selectedSecond=skill;acceptedFirst=false;acceptedSecond=false;} void setAccepted(UUID id){if(first(id))acceptedFirst=true;else acceptedSecond=true;}
    }
    /**
     * fromFirst is the skill the first player gave up and the second player borrowed, and
     * fromSecond the reverse; the spent fields keep what each paid.
     */
    private record Contract(UUID first,UUID second,ResourceLocation fromFirst,ResourceLocation fromSecond,double firstSpent,double secondSpent){UUID other(UUID id){return first.equals(id)?second:first;}ResourceLocation offered(UUID id){return first.equals(id)?fromFirst:fromSecond;}}

    /**
     * Orders the UUIDs so both players map to one key whoever initiated, e.g. (B, A) and (A, B)
     * both yield "A/B" when A sorts first.
     */
    private static String pair(UUID a,UUID b){return a.compareTo(b)<0?a+"/"+b:b+"/"+a;}

    public static void begin(ServerPlayer caller, ServerPlayer target) {
        if (caller == null || target == null || caller == target || caller.server != target.server) return;
        // 144.0 is the squared distance, so the players must be within 12 blocks; the target must
        // be at full health and neither may be in another session.
        if (!caller.isAlive()||!target.isAlive()||!caller.hasLineOfSight(target)||target.getHealth()<target.getMaxHealth()||caller.distanceToSqr(target)>144.0||OFFERS.containsKey(caller.getUUID())||OFFERS.containsKey(target.getUUID())) { message(caller,"Patronage requires two nearby, free players and a full-health target.",false); return; }
        // A player holds one loan at a time, as the contract map and the LOAN tag keep one each.
        if (CONTRACTS.containsKey(caller.getUUID()) || CONTRACTS.containsKey(target.getUUID())) { message(caller,"You or this player already have an active loan.",false); return; }
        long now=caller.server.overworld().getGameTime();
        // A missing entry defaults to 0, which is never later than the current game time, so pairs
        // without a lockout pass.
        if (RECENT.getOrDefault(pair(caller.getUUID(),target.getUUID()),0L)>now){ message(caller,"This player cannot negotiate with you again for three minutes after cancelling.",false); return; }
        // The caller becomes the session's first player, which also makes them the initiator whose
        // Patronage mastery decides ULTIMATE eligibility.
        Session session=new Session(caller,target); OFFERS.put(session.first,session); OFFERS.put(session.second,session); render(caller,session); render(target,session);
    }

    private static void render(ServerPlayer player, Session s) {
        // Without an online partner nothing is shown; the tick handler then cancels the session.
        ServerPlayer partner=player.server.getPlayerList().getPlayer(s.other(player.getUUID())); if(partner==null)return;
        boolean isFirst=s.first(player.getUUID()); ResourceLocation own=s.offer(player.getUUID()), theirs=s.offer(partner.getUUID()); List<TensuraListMenu.Entry> entries=new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Your offer: "+name(player,own),"Click a Skill below to change it","noop"));
        entries.add(new TensuraListMenu.Entry("Their offer: "+name(partner,theirs),"Displayed before agreement","noop"));
        entries.add(new TensuraListMenu.Entry("Accept exchange","Both players must choose one eligible Skill and accept","accept"));
        entries.add(new TensuraListMenu.Entry("Reject / close","Ends negotiation; three-minute repeat lockout","reject"));
        // Only the viewer's own eligible skills are listed, capped at 1000 entries; each row's
        // action "select|<id>" is split back in handle after its 7-character prefix.
        for (var instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()){ if(!eligible(player,instance))continue; if(entries.size()>=1000)break; entries.add(new TensuraListMenu.Entry(instance.getDisplayName().getString(),"Tier: "+((Skill) instance.getSkill()).getType().name()+" | Acquiring MP: "+Math.round(((Skill) instance.getSkill()).getDefaultAcquiringMagiculeCost()),"select|"+instance.getSkillId())); }
        // Reopening the menu replaces the old screen, so the grace window is pushed 4 ticks
        // forward to stop onTick cancelling during the swap.
        s.openGrace=player.server.overworld().getGameTime()+4L;
        TensuraListMenu.open(player,TensuraListMenu.Kind.PATRONAGE,"Patronage — Mutual Skill Loan",partner.getGameProfile().getName()+" | Offer: "+name(partner,theirs)+" | "+((isFirst?s.acceptedFirst:s.acceptedSecond)?"Accepted":"Waiting"),"patronage|"+s.first+"|"+s.second,entries);
    }
    /**
     * Reports "Unavailable" when the player no longer holds the chosen skill, so a stale selection
     * stays visible instead of failing.
     */
    private static String name(ServerPlayer p,ResourceLocation id){ if(id==null)return "Not selected"; var i=SkillAPI.getSkillsFrom(p).getSkill(id).orElse(null); return i==null?"Unavailable":i.getDisplayName().getString(); }
    private static boolean eligible(ServerPlayer owner, ManasSkillInstance inst){
        if(inst==null||inst.getSkillId()==null||inst.isTemporarySkill()||inst.isSubInstance()||!(inst.getSkill() instanceof Skill s))return false;
        // Ultimate skills may only be lent when the initiator has mastered Patronage
        Skill.SkillType type=s.getType(); Session session=OFFERS.get(owner.getUUID()); ServerPlayer initiator=session==null?owner:owner.server.getPlayerList().getPlayer(session.first);
        if(type==Skill.SkillType.INTRINSIC||type==Skill.SkillType.ULTIMATE&&!(initiator!=null&&patronageMastered(initiator)))return false;
        if(!(type==Skill.SkillType.UNIQUE||type==Skill.SkillType.ULTIMATE||type==Skill.SkillType.EXTRA||type==Skill.SkillType.COMMON))return false;
        // Skills are also excluded by id path: any "stigma_" prefix, any path containing
        // "dokkaebi" or "intrinsic", and the listed exact names.
        String path=inst.getSkillId().getPath(); if(path.startsWith("stigma_")||path.contains("dokkaebi")||path.contains("intrinsic")||List.of("returner","return_by_death","regressor","one_for_all","the_oldest_dream","patronage","demon_king_transformation","dawn_of_creation").contains(path))return false;
        // A skill already locked as an offer in one of the owner's active contracts cannot be
        // offered again.
        return CONTRACTS.values().stream().noneMatch(c->c.first().equals(owner.getUUID())&&c.fromFirst().equals(inst.getSkillId())||c.second().equals(owner.getUUID())&&c.fromSecond().equals(inst.getSkillId()));
    }
    private static boolean patronageMastered(ServerPlayer player){var inst=SkillAPI.getSkillsFrom(player).getSkill(ModSkills.PATRONAGE.get()).orElse(null);return inst!=null&&inst.isMastered(player);}

    public static boolean handle(ServerPlayer player, String action){
        // If the partner went offline the session is cancelled with lockout and the action reports
        // failure.
        Session s=OFFERS.get(player.getUUID()); if(s==null)return false; ServerPlayer other=player.server.getPlayerList().getPlayer(s.other(player.getUUID())); if(other==null){cancel(player.server,s,true);return false;}
        if(action.equals("reject")){cancel(player.server,s,true);return true;}
        // Eligibility is re-checked on the server rather than trusting the menu, since the id
        // comes from a client-supplied string; a failed parse or unknown skill is rejected.
        if(action.startsWith("select|")){ ResourceLocation id=ResourceLocation.tryParse(action.substring(7)); ManasSkillInstance inst=id==null?null:SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null); if(!eligible(player,inst))return false; s.setOffer(player.getUUID(),id); }
        else if(action.equals("accept")){ if(s.offer(player.getUUID())==null||s.offer(other.getUUID())==null)return false; s.setAccepted(player.getUUID()); if(s.acceptedFirst&&s.acceptedSecond)return finish(player.server,s); }
        else if(!action.equals("noop"))return false; render(player,s); render(other,s); return true;
    }

    private static boolean finish(MinecraftServer server,Session s){
        // The session is re-validated here because the tick handler may not have run since the
        // last acceptance.
        ServerPlayer a=server.getPlayerList().getPlayer(s.first), b=server.getPlayerList().getPlayer(s.second); if(a==null||b==null||!valid(a,b,s)){cancel(server,s,true);return false;}
        ManasSkillInstance fromA=SkillAPI.getSkillsFrom(a).getSkill(s.selectedFirst).orElse(null), fromB=SkillAPI.getSkillsFrom(b).getSkill(s.selectedSecond).orElse(null);
        // Both skills must share a tier and neither recipient may already own the skill coming to
        // them; on failure the session stays open, so offers can be changed.
        if(!eligible(a,fromA)||!eligible(b,fromB)||((Skill) fromA.getSkill()).getType()!=((Skill) fromB.getSkill()).getType()||SkillAPI.getSkillsFrom(a).getSkill(s.selectedSecond).isPresent()||SkillAPI.getSkillsFrom(b).getSkill(s.selectedFirst).isPresent()){message(a,"Both offers must be from the same tier and genuinely usable by the recipient.",false);return false;}
        // Each player pays the acquiring cost of the skill they receive: costA comes from fromB,
        // so if B's skill costs 300 MP, A needs at least 300 MP. Negative costs clamp to 0.
        double costA=Math.max(0,((Skill) fromB.getSkill()).getDefaultAcquiringMagiculeCost()), costB=Math.max(0,((Skill) fromA.getSkill()).getDefaultAcquiringMagiculeCost()); if(!Double.isFinite(costA)||!Double.isFinite(costB)||mp(a)<costA||mp(b)<costB){message(a,"One of the participants lacks the required MP.",false);return false;}
        // Round-tripping through a copied tag gives each recipient an independent instance, so
        // later changes to the loan don't touch the donor's skill.
        ManasSkillInstance toA=ManasSkillInstance.fromNBT(fromB.toNBT().copy()), toB=ManasSkillInstance.fromNBT(fromA.toNBT().copy()); if(toA==null||toB==null)return false;
        toA.setMastery(0); toB.setMastery(0); toA.setRemoveTime(12000); toB.setRemoveTime(12000); toA.getOrCreateTag().putBoolean(BORROWED,true); toB.getOrCreateTag().putBoolean(BORROWED,true);
        // If B cannot learn the copy, A's already-learned copy is forgotten again so neither side
        // ends up with a one-way loan.
        if(!SkillAPI.getSkillsFrom(a).learnSkill(toA,Component.literal("Patronage loan")))return false; if(!SkillAPI.getSkillsFrom(b).learnSkill(toB,Component.literal("Patronage loan"))){SkillAPI.getSkillsFrom(a).forgetSkill(s.selectedSecond);return false;}
        // MP is only spent after both learns succeed; each player's LOAN record names the partner,
        // the skill borrowed, the skill offered and the amount paid.
        spend(a,costA); spend(b,costB); Contract c=new Contract(s.first,s.second,s.selectedFirst,s.selectedSecond,costA,costB); CONTRACTS.put(s.first,c); CONTRACTS.put(s.second,c); record(a,b,s.selectedSecond,s.selectedFirst,costA); record(b,a,s.selectedFirst,s.selectedSecond,costB); OFFERS.remove(s.first); OFFERS.remove(s.second); a.closeContainer(); b.closeContainer(); message(a,"Patronage sealed: your offered Skill is locked until either player dies.",true); message(b,"Patronage sealed: your offered Skill is locked until either player dies.",true); return true;
    }
    private static void record(ServerPlayer recipient,ServerPlayer donor,ResourceLocation borrowed,ResourceLocation offered,double cost){CompoundTag tag=new CompoundTag(); tag.putUUID("partner",donor.getUUID()); tag.putString("borrowed",borrowed.toString()); tag.putString("offered",offered.toString()); tag.putDouble("spent",cost); recipient.getPersistentData().put(LOAN,tag);}
    /**
     * The balance never drops below zero, even if it fell under the cost between the check and
     * this call.
     */
    private static void spend(ServerPlayer player,double cost){IExistence storage=TensuraStorages.getExistenceFrom(player);storage.setMagicule(Math.max(0,storage.getMagicule()-cost));storage.markDirty();}
    private static double mp(ServerPlayer player){return TensuraStorages.getExistenceFrom(player).getMagicule();}
    private static void refund(ServerPlayer player){ if(!player.getPersistentData().contains(LOAN))return; CompoundTag tag=player.getPersistentData().getCompound(LOAN);
        // Only a copy tagged BORROWED is forgotten, so a same-id skill without the tag stays. The
        // refund is capped at max MP: spending 500 with 900 of 1000 left returns the player to
        // 1000. The LOAN tag is removed last so the refund runs once.
        ResourceLocation borrowed=ResourceLocation.tryParse(tag.getString("borrowed")); if(borrowed!=null){var inst=SkillAPI.getSkillsFrom(player).getSkill(borrowed).orElse(null); if(inst!=null&&inst.getOrCreateTag().getBoolean(BORROWED))SkillAPI.getSkillsFrom(player).forgetSkill(borrowed);} double cost=tag.getDouble("spent"); IExistence storage=TensuraStorages.getExistenceFrom(player); if(cost>0&&Double.isFinite(cost)){storage.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player),storage.getMagicule()+cost));storage.markDirty();} ResourceLocation offered=ResourceLocation.tryParse(tag.getString("offered")); if(offered!=null){var inst=SkillAPI.getSkillsFrom(player).getSkill(offered).orElse(null); if(inst!=null)cooldown(inst,99);} player.getPersistentData().remove(LOAN); }
    /**
     * Both contract keys are removed before any refund, so re-entry through events finds no
     * contract; offline players keep their LOAN tag and are refunded by onLogin.
     */
    private static void end(MinecraftServer server,Contract c){CONTRACTS.remove(c.first);CONTRACTS.remove(c.second); for(UUID id:List.of(c.first,c.second)){ServerPlayer p=server.getPlayerList().getPlayer(id); if(p!=null){refund(p); var offered=SkillAPI.getSkillsFrom(p).getSkill(c.offered(id)).orElse(null); if(offered!=null)cooldown(offered,99); message(p,"Patronage ended. Your offered Skill's 99s cooldown now counts down; spent MP returned.",true);}}}
    /**
     * Every mode (at least one) gets at least the given cooldown; a longer cooldown already
     * running is kept.
     */
    private static void cooldown(ManasSkillInstance inst,int seconds){ if(inst.getSkill() instanceof Skill skill){ for(int i=0;i<Math.max(1,skill.getModes(inst));i++)inst.setCoolDown(Math.max(seconds,inst.getCoolDown(i)),i); inst.markDirty(); }}
    /**
     * Only a menu of the PATRONAGE kind is closed, so a player who already switched to another
     * screen keeps it.
     */
    private static void cancel(MinecraftServer server,Session s,boolean lockout){OFFERS.remove(s.first);OFFERS.remove(s.second); if(lockout)RECENT.put(pair(s.first,s.second),server.overworld().getGameTime()+REFUSAL_TICKS); for(UUID id:List.of(s.first,s.second)){ServerPlayer p=server.getPlayerList().getPlayer(id); if(p!=null&&p.containerMenu instanceof TensuraListMenu m&&m.kind()==TensuraListMenu.Kind.PATRONAGE)p.closeContainer(); if(p!=null)message(p,"Patronage negotiation cancelled.",false);}}
    /**
     * The squared-distance threshold .001 allows about 0.03 blocks of drift from the snapshot, so
     * stepping away ends the negotiation.
     */
    private static boolean valid(ServerPlayer a,ServerPlayer b,Session s){return a.isAlive()&&b.isAlive()&&a.level()==b.level()&&a.server.overworld().getGameTime()<=s.expires&&a.position().distanceToSqr(s.firstX,s.firstY,s.firstZ)<.001&&b.position().distanceToSqr(s.secondX,s.secondY,s.secondZ)<.001;}
    /**
     * Passing true shows the text above the hotbar rather than in chat; purple marks success, red
     * failure.
     */
    private static void message(ServerPlayer p,String text,boolean good){p.displayClientMessage(Component.literal(text).withStyle(good?ChatFormatting.LIGHT_PURPLE:ChatFormatting.RED),true);}

    /**
     * Lockout entries are purged every 200 ticks; expired ones are only ignored by begin before
     * then.
     */
    @SubscribeEvent public static void onTick(ServerTickEvent.Post event){MinecraftServer server=event.getServer();long now=server.overworld().getGameTime(); if(now%200==0)RECENT.entrySet().removeIf(e->e.getValue()<now);
        // The HashSet copy visits each doubly stored session once and lets cancel remove map
        // entries mid-loop. After openGrace, both players must still show a PATRONAGE menu.
        for(Session s:new HashSet<>(OFFERS.values())){ServerPlayer a=server.getPlayerList().getPlayer(s.first),b=server.getPlayerList().getPlayer(s.second);if(a==null||b==null||!valid(a,b,s)||now>s.openGrace&&!(a.containerMenu instanceof TensuraListMenu am&&am.kind()==TensuraListMenu.Kind.PATRONAGE&&b.containerMenu instanceof TensuraListMenu bm&&bm.kind()==TensuraListMenu.Kind.PATRONAGE))cancel(server,s,true);}
        // Contract upkeep runs on every twentieth tick, once a second.
        if(now%20!=0)return;
        // Once a second: keep offered skills on cooldown and loaned skills unmastered and non-expiring
        for(Contract c:new HashSet<>(CONTRACTS.values())){ServerPlayer a=server.getPlayerList().getPlayer(c.first),b=server.getPlayerList().getPlayer(c.second);if(a==null||b==null||!a.isAlive()||!b.isAlive()){end(server,c);continue;}
            // A partner offline or dead, or an offered skill no longer held, ends the contract for
            // both.
            var offeredA=SkillAPI.getSkillsFrom(a).getSkill(c.fromFirst).orElse(null); var offeredB=SkillAPI.getSkillsFrom(b).getSkill(c.fromSecond).orElse(null); if(offeredA==null||offeredB==null){end(server,c);continue;} cooldown(offeredA,99); cooldown(offeredB,99);
            // Losing either loaned copy also ends the contract; the remove time is reset to 12000
            // ticks each second, so it never runs out while the contract lives.
            var loanA=SkillAPI.getSkillsFrom(a).getSkill(c.fromSecond).orElse(null); var loanB=SkillAPI.getSkillsFrom(b).getSkill(c.fromFirst).orElse(null); if(loanA==null||loanB==null){end(server,c);continue;} loanA.setRemoveTime(12000); loanB.setRemoveTime(12000); if(loanA.getMastery()!=0){loanA.setMastery(0);loanA.markDirty();} if(loanB.getMastery()!=0){loanB.setMastery(0);loanB.markDirty();}}}
    /**
     * Any positive damage to a negotiating player cancels the session with lockout.
     */
    @SubscribeEvent public static void onDamaged(LivingDamageEvent.Pre event){if(event.getEntity() instanceof ServerPlayer p&&!(event.getNewDamage()<=0)){Session s=OFFERS.get(p.getUUID());if(s!=null)cancel(p.server,s,true);}}
    /**
     * Running last and returning on cancellation means only a death that stands after other
     * handlers ends sessions and contracts.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST, receiveCanceled=true) public static void onDeath(LivingDeathEvent event){if(event.isCanceled()||!(event.getEntity() instanceof ServerPlayer p))return;Session s=OFFERS.get(p.getUUID());if(s!=null)cancel(p.server,s,true);Contract c=CONTRACTS.get(p.getUUID());if(c!=null)end(p.server,c);}
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer p){Session s=OFFERS.get(p.getUUID());if(s!=null)cancel(p.server,s,true);Contract c=CONTRACTS.get(p.getUUID());if(c!=null)end(p.server,c);}}
    /**
     * A LOAN tag without a live contract means the contract ended while this player was offline or
     * the server restarted, so the loan is undone now.
     */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer p&&p.getPersistentData().contains(LOAN)&&!CONTRACTS.containsKey(p.getUUID()))refund(p);}
}
